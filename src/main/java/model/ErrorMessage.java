/*
 * Immutable pair of a numeric code and display text; toString returns the text alone, so it is
 * null if no text was given.
 */
package model;

/**
 * An error a device reported: the code is the id of the command it refused (or, for a dropped
 * link, the GATT status the phone reported).
 */
public class ErrorMessage {
    private final int code;
    private final String message;

    public ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
