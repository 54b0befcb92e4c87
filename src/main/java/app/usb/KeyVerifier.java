/*
 * Issues one challenge at a time and checks a device's answer against the hash computed here.
 */
package app.usb;

import crypto.block.fixed.SmallBlockCipher;
import crypto.cipher.BlockCipher;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The USB device check (command 15): the app sends a fresh 16-byte random challenge, and a genuine
 * device answers with the first 32 bytes of SHAKE128 (SmallBlockCipher) over those 16 bytes.
 * verify compares the answer with the one computed here for the last challenge.
 */
public class KeyVerifier {

    private static final SecureRandom random = new SecureRandom();
    private static byte[] challenge;

    public static byte[] fillRandom() {
        // Each call replaces the stored challenge, so only an answer to the latest challenge can
        // pass.
        challenge = new byte[16];
        random.nextBytes(challenge);
        // Hands out a copy, so a caller changing its array cannot change what is verified.
        return challenge.clone();
    }

    public static boolean verify(byte[] answer) {
        // No challenge has been issued yet, so there is nothing to check against.
        if (challenge == null) {
            return false;
        }
        BlockCipher shake = new SmallBlockCipher();
        shake.getOutputStream().write(challenge);
        byte[] expected = new byte[32];
        shake.getInputStream().read(expected);
        shake.close();
        // Compares in constant time, and an answer of any length other than 32 bytes fails.
        return MessageDigest.isEqual(expected, answer);
    }
}
