/*
 * Exposes an L2CAP connection as an AudioMonitor: running means connected, start connects and stop
 * disconnects.
 */
package connection;

import callbacks.ModelCallback;
import device.AudioMonitor;
import device.L2capConnection;

/** A Track E's audio monitoring: its L2CAP link (PSM 192, as V2's screen opens it), reporting to the callback. */
public class Recorder extends L2capConnection implements AudioMonitor {
    public Recorder(String address, ModelCallback callback) {
        super(address, 192, callback);
    }

    @Override
    public boolean isRunning() {
        return isConnected();
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public boolean start(boolean earpiece) {
        // The result is exactly what connect reports.
        return connect();
    }
}
