package device;

/**
 * The commands a Track E takes (see DeviceManager for the bytes).
 */
public interface DeviceCommands {
    /** 0 stop, 1 record, 2 play back. */
    void writeRecordCommand(byte command);
}
