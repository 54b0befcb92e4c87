/*
 * Callback contract through which a DeviceError is delivered to whoever listens.
 */
package commands;

import tentacle.DeviceError;

public interface DeviceErrorListener {
    void onError(DeviceError error);
}
