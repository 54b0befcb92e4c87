/*
 * Byte casts and a minutes-and-seconds label for the Track E screens, all static and stateless.
 */
package util;

import java.util.Locale;

/** Byte and position helpers of V3's Track E. */
public class TrackEValues {
    public static byte toByte(int value) {
        return (byte) value;
    }

    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /** Seconds as m:ss. */
    public static String formatPosition(Float seconds) {
        // Unboxes the Float, so a null throws NullPointerException, and truncates toward zero:
        // 125.9 gives 125, shown as "2:05". Minutes have no cap, so 3600 gives "60:00".
        int whole = (int) (float) seconds;
        // Locale.ROOT keeps the digits ASCII whatever the phone's language.
        return String.format(Locale.ROOT, "%d:%02d", whole / 60, whole % 60);
    }
}
