/*
 * Keeps a private copy of the device's code array. isError scans it for any nonzero byte, and
 * toString prints each byte as two uppercase hex digits.
 */
package model;

/**
 * A status the device reports as a row of codes, all 0 when there is no error.
 */
public class ErrorStatus {
    private final byte[] codes;

    public ErrorStatus(byte[] codes) {
        // Cloning detaches the codes from the caller's array; a null array throws here.
        this.codes = codes.clone();
    }

    public boolean isError() {
        for (byte code : codes) {
            if (code != 0) {
                return true;
            }
        }
        return false;
    }

    /** The codes in hex, e.g. "Error codes: 00 03 00 00 00 00". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Error codes:");
        for (byte code : codes) {
            text.append(String.format(" %02X", code));
        }
        return text.toString();
    }
}
