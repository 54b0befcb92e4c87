package device;

import timecode.sync.FrameRate;

/**
 * The commands a Sync E takes, over Bluetooth (DeviceManager) or USB (core.UsbSyncManager). The
 * device answers each with its new value (see DeviceManager for the bytes).
 */
public interface SyncECommands {
    /** Asks the device for its settings, name, firmware and user bits. */
    void readSettings();

    /** h, m, s, f. */
    void writeTimecode(byte[] timecode);

    /** The device's clock: h, m, s, day, month, year - 2000. */
    void writeRtcTime(byte[] clock);

    void writeFrameRate(FrameRate frameRate);

    /** Auto power off after 2, 4, 8 or 12 hours. */
    void writeAutoPowerOff(byte hours);

    /** 1 mic, 0xFF line. */
    void writeOutputVolume(byte volume);

    void writeAutoMic(boolean on);

    /** Preset user bits (0, then the 8 digits last first) and the user bits flags; the device then reports the user bits it sends. */
    void writeUserBits(byte flags, byte[] preset);

    void writeDeviceName(String name);

    void disconnect();
}
