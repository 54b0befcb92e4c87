/*
 * Holds constants the device screens share: how many icons can be picked, the lowest firmware that
 * can monitor audio, and the device kinds.
 */
package device;

import app.keys.DeviceModel;

import firmware.FirmwareVersions;

import model.FirmwareVersion;

/**
 * Facts about the Tentacle device kinds the screens show.
 */
public class DeviceInfo {
    /** The number of device icons a device can be given (the icons of app.keys.DeviceModel). */
    public static final int ICON_TYPES = DeviceModel.EMPTY.ordinal();
    /** The first Track E firmware that streams audio for monitoring. */
    public static final FirmwareVersion MIN_FIRMWARE_VERSION = FirmwareVersions.MINIMUM_MONITORING_VERSION;

    /** Device kinds; the ordinal is passed to display.DisplayUtils.getDeviceIcon. */
    public enum Type {
        /**
         * The declaration order fixes the ordinals (0 and 1) that the icon lookup uses, so
         * reordering the constants changes each kind's icon.
         */
        BLE_DEVICE_TYPE_SYNC_E,
        BLE_DEVICE_TYPE_TRACK_E
    }
}
