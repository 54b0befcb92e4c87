/*
 * Lets a screen open, close and tune a second channel to a device without knowing how that channel
 * carries its data.
 */
package device;

/**
 * A link to a device beside its GATT connection (the Track E's audio monitoring channel).
 */
public interface DeviceConnection {
    boolean isConnected();

    /** False when the link is already open or opening. */
    boolean connect();

    void disconnect();

    /** In kbit/s: the bitrate to start with and the bounds the device may move it within. */
    void requestBitrate(byte start, byte max, byte min);
}
