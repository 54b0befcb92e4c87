/*
 * Callbacks through which a connection passes a raw status byte and a timecode status object to
 * its screen.
 */
package base;

import timecode.TimecodeInfo;

/** What a device connection reports to its screen besides the recorder's values. */
public interface DeviceEventListener {
    void onDeviceStatus(byte deviceStatus);

    void onStatusInfo(TimecodeInfo status);
}
