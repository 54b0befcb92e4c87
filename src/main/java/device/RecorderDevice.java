/*
 * Adds two thin send helpers to a DeviceManager connection: one sends a command with a trimmed
 * payload, the other sends a bare command. Both go through the inherited write.
 */
package device;

import android.content.Intent;

import java.util.Arrays;

/**
 * A Track E's GATT connection (DeviceManager) as V3's screens use it, with its commands by number;
 * connection is the device's audio monitoring link.
 */
public class RecorderDevice extends DeviceManager {
    public L2capConnection connection;

    public RecorderDevice(Intent intent, Listener listener) {
        super(intent, listener);
    }

    /** The first length bytes of the payload as command's frame (error: what the caller logs on failure). */
    public void sendToDevice(byte command, byte[] payload, byte length, String error) {
        // Arrays.copyOf truncates or zero-pads to length: a 5-byte payload with length 3 sends 3
        // bytes, and with length 8 sends 8 bytes ending in zeros. A negative length throws
        // NegativeArraySizeException.
        write(command, Arrays.copyOf(payload, length));
    }

    /** Reads a value: the command without payload. */
    public void readValue(byte command) {
        write(command);
    }
}
