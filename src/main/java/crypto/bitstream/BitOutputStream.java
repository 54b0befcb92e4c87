/*
 * Turns OutputStream byte writes into writeBits calls measured in bits, so write(data, 2, 3)
 * requests bit offset 16 and 24 bits; subclasses supply writeBits.
 */
package crypto.bitstream;

import java.io.OutputStream;

public abstract class BitOutputStream extends OutputStream
{
	public abstract void writeBits(byte[] data,long offset,long nBits);

	@Override
	public void write(byte[] data,int off,int len)
	{
		writeBits(data,(long)off << 3,(long)len << 3);
	}

	@Override
	public void write(byte[] data)
	{
		write(data,0,data.length);
	}

	@Override
	public void write(int value)
	{
		// Only the low 8 bits of value are written.
		writeBits(new byte[]{(byte)value},0,8);
	}
}
