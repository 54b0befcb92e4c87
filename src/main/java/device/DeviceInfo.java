package device;

import app.keys.DeviceModel;

import firmware.FirmwareVersions;

import model.FirmwareVersion;

/**
 * Facts about the devices the screens show.
 */
public class DeviceInfo {
    /** The number of icons a device can show (app.keys.DeviceModel: the byte written is the index). */
    public static final int ICON_TYPES = DeviceModel.values().length;
    public static final FirmwareVersion MIN_FIRMWARE_VERSION = FirmwareVersions.MINIMUM_MONITORING_VERSION;

    /** Ordinals are the kinds display.DisplayUtils takes. */
    public enum Type {
        BLE_DEVICE_TYPE_SYNC_E,
        BLE_DEVICE_TYPE_TRACK_E
    }
}
