/*
 * Wraps one paired device record, stored as given, as a row of the device list.
 */
package status;

import timecode.sync.DeviceDatabase.DeviceRecord;

/** One row of the device list: its paired entry. */
public class DeviceItem {
    public final DeviceRecord entry;

    public DeviceItem(DeviceRecord entry) {
        this.entry = entry;
    }
}
