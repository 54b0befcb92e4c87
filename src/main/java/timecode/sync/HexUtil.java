/*
 * Static helpers for hex text and two-digit display numbers.
 */
package timecode.sync;

public class HexUtil {

	/**
	 * Two lowercase digits per byte, e.g. {10, -1} gives 0aff.
	 */
	public static String toHex(byte[] bytes) {
		String hex = "";
		for (byte b : bytes) {
			hex += String.format("%02x", b);
		}

		return hex;
	}

	/**
	 * Accepts either case and returns -1 for any other character.
	 */
	public static byte hexDigitValue(char hex) {
		char upper = Character.toUpperCase(hex);
		if (upper >= 'A' && upper <= 'F') {
			return (byte) ((upper - 'A') + 10);
		}
		if (upper >= '0' && upper <= '9') {
			return (byte) (upper - '0');
		}

		return -1;
	}

	public static String toTwoDigitString(byte value) {
		return value < 10 ? "0" + value : "" + value;
	}

}
