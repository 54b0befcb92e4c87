package timecode;

/** Timecode status a device may report (V3); no reply of DeviceManager's protocol carries one. */
public class TimecodeInfo {
}
