/*
 * Holds the eight user-bit digits as received, without copying the array, and formats them most
 * significant first.
 */
package model;

/**
 * The user bits a Sync E sends with its timecode, as the Sync E screen shows them (in the text
 * that opens the user bits dialog): eight hex digits, held as the device sends them ([1] is the
 * last digit, [8] the first; [0] is not a digit).
 */
public class UserBits {
    private final byte[] value;

    public UserBits(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /** "12.34.56.78" (V1's display of user bits). */
    public static CharSequence format(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (int i = 8; i > 0; i--) {
            // Only the low nibble of bytes 8 down to 1 is used, written as lowercase hex, with a
            // dot after indexes 7, 5 and 3; the array needs at least nine entries.
            text.append(Character.forDigit(value[i] & 0x0f, 16)).append(i % 2 == 1 && i > 1 ? "." : "");
        }
        return text.toString();
    }
}
