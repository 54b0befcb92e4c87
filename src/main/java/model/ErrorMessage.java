package model;

/**
 * An error with its code: for a device's refusal the id of the refused command (81 = 0x51, the
 * session check: the device no longer knows this phone), for the phone's Bluetooth stack its
 * status.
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
