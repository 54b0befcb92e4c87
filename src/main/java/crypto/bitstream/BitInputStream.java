package crypto.bitstream;

import java.io.InputStream;

public abstract class BitInputStream extends InputStream
{
	public abstract long readBits(byte[] data,long offset,long nBits);

	@Override
	public int read(byte[] bytes,int off,int len)
	{
		// The long cast stops len * 8 from overflowing int. The >> 3 drops partial bytes, so 13
		// bits read counts as 1 byte; no whole byte left is the end of the stream.
		int count = (int)(readBits(bytes,(long)off << 3,(long)len << 3) >> 3);
		return count <= 0 && len > 0 ? -1 : count;
	}

	@Override
	public int read(byte[] bytes)
	{
		// read(byte[],int,int) already returns a byte count
		return read(bytes,0,bytes.length);
	}

	@Override
	public int read()
	{
		byte[] oneByte = new byte[1];
		if (readBits(oneByte,0,8) < 8) {
			return -1;
		}
		// The mask maps the signed byte to 0..255, so byte -1 becomes 255.
		return oneByte[0] & 0xFF;
	}
}
