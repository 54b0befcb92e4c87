/*
 * Immutable value that pairs a numeric failure code with a message. WirelessSyncManager builds one
 * for each failure and hands it to its Listener, and both fields are fixed when it is constructed.
 */
package core;

/**
 * Why a wireless sync did not start or did not finish. Codes: 1 no active devices, 2 a sync is
 * already running, 3 the master is out of range, 4 firmware upgrade needed, 5 timeout, 6 the
 * connection failed, 7 the device did not verify the connection, 8 a Track E is recording. The
 * message names the devices concerned.
 */
public class WirelessSyncError {
    private final int errorCode;
    private final String message;

    public WirelessSyncError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
