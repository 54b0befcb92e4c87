package timecode;

/** Timecode status a device reports (V3); no reply of the stand-in carries one yet. */
public class TimecodeInfo {
}
