package core;

/**
 * The link to a Tentacle on USB. Its connection state is 2 while the Sync E screen holds a USB
 * connection open, else 0.
 */
public class UsbSyncManager {
    private static UsbSyncManager instance;
    private int connectionState;

    public static synchronized UsbSyncManager getInstance() {
        if (instance == null) {
            instance = new UsbSyncManager();
        }
        return instance;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void disconnect() {
        connectionState = 0;
    }
}
