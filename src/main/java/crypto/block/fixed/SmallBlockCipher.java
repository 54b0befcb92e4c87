/*
 * Fixes the BlockCipher constructor arguments to the constants 256, 0xF and 4.
 */
package crypto.block.fixed;

import crypto.cipher.BlockCipher;

public final class SmallBlockCipher extends BlockCipher
{
	public SmallBlockCipher()
	{
		super(1 << 8,(byte)0xF,4);
	}
}
