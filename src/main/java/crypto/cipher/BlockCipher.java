/*
 * Wraps Bouncy Castle's KeccakDigest as a sponge that is reached through two streams. Bytes
 * written to the output stream are absorbed. The first read from the input stream adds the domain
 * suffix and switches to squeezing, and every read after that continues the same output. close()
 * resets the sponge's state.
 */
package crypto.cipher;

import crypto.bitstream.BitInputStream;
import crypto.bitstream.BitOutputStream;

import org.bouncycastle.crypto.digests.KeccakDigest;

/**
 * Keccak sponge: bytes written to the output stream are absorbed; reading the input stream
 * appends the domain suffix bits, pads and squeezes. The permutation is Bouncy Castle's.
 */
public class BlockCipher {

    private final Sponge sponge;
    private final byte domainPadding;
    private final int domainPaddingBitLength;
    private boolean squeezing;

    protected BlockCipher(int capacityInBits, byte domainPadding, int domainPaddingBitLength) {
        // KeccakDigest sets its rate to 1600 minus twice the given bit length, so half the
        // capacity is passed in. For example, capacity 512 gives bitLength 256 and a rate of 1088
        // bits.
        this.sponge = new Sponge(capacityInBits / 2);
        this.domainPadding = domainPadding;
        this.domainPaddingBitLength = domainPaddingBitLength;
    }

    public BitOutputStream getOutputStream() {
        return new BitOutputStream() {
            @Override
            public void writeBits(byte[] data, long offset, long nBits) {
                // Bit offsets and lengths become byte counts through >> 3, so offset 16 with nBits
                // 24 absorbs 3 bytes starting at index 2.
                sponge.absorbBytes(data, (int) (offset >> 3), (int) (nBits >> 3));
            }
        };
    }

    public BitInputStream getInputStream() {
        return new BitInputStream() {
            @Override
            public long readBits(byte[] data, long offset, long nBits) {
                // The suffix is absorbed only once, on the first read. Later reads skip this step
                // and keep squeezing.
                if (!squeezing) {
                    sponge.absorbSuffix(domainPadding, domainPaddingBitLength);
                    squeezing = true;
                }
                sponge.squeezeBits(data, (int) (offset >> 3), nBits);
                // The full requested bit count is always reported as read.
                return nBits;
            }
        };
    }

    public void close() {
        sponge.reset();
    }

    private static final class Sponge extends KeccakDigest {
        Sponge(int bitLength) {
            super(bitLength);
        }

        void absorbBytes(byte[] data, int off, int len) {
            absorb(data, off, len);
        }

        void absorbSuffix(byte bits, int bitLength) {
            absorbBits(bits, bitLength);
        }

        /**
         * squeeze takes its length in bits, so nBits is passed on unchanged.
         */
        void squeezeBits(byte[] out, int off, long nBits) {
            squeeze(out, off, nBits);
        }
    }
}
