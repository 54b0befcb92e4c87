/*
 * Lists the Track E commands a screen can send without building frames itself. DeviceManager
 * implements each one by queueing a single frame, so the commands go out in the order they are
 * called. Results never come back as return values: every reply arrives later through
 * DeviceManager's listener.
 */
package device;

/**
 * The commands a Track E takes (see DeviceManager for the bytes).
 */
public interface DeviceCommands {
    /** 0 stop, 1 record, 2 play back. */
    void writeRecordCommand(byte command);

    /** Playback direction (0 forward, 1 backward) at normal speed. */
    void writePlaybackMode(byte mode);

    /** {direction, speed}: speed 0 halts. */
    void writePlaybackControl(byte[] control);

    /**
     * Asks for the gain and its bounds at once: the reply carries three floats, gain, min and max.
     */
    void readRecordingGain();

    /** dB, float little endian. */
    void writeRecordingGain(byte[] gain);

    /**
     * The reply holds the playback file's duration in seconds.
     */
    void readFileInfo();

    /** The limiter's state. */
    void readLimiter();

    void readStatusDetails();

    void readMediaIndex();

    void writeUserSwitchAssignment(byte assignment);

    /** 0 sets the SD card up anew. */
    void writeResetState(byte state);

    /** Settings back to their defaults. */
    void resetDevice();

    /**
     * Six status codes, one per byte.
     */
    void writeAudioEngineStatus(byte[] status);

    void writeLedBrightnessLimit(byte[] limit);

    /** dB, float little endian. */
    void writeHeadphoneVolume(byte[] volume);

    /** Seconds, float little endian. */
    void writePlaybackPosition(byte[] seconds);

    void writeInputMode(byte mode);

    /** The low-cut filter: 0 off, 1 on. */
    void writeLowCut(byte lowCut);

    /** The pre-amp's limiter: 0 off, 1 on. */
    void writeLimiter(byte limiter);

    void writePreAmpLevel(byte level);

    void writeSensitivity(byte sensitivity);

    void writeOutputRoute(byte route);

    void writeDeviceName(String name);

    void writeDeviceIcon(byte icon);
}
