package model;

/**
 * Passed along with a wireless sync request by callers that follow its progress; the device
 * list passes none and hears the outcome through WirelessSyncManager.Listener.
 */
public interface WirelessSyncCallback {
}
