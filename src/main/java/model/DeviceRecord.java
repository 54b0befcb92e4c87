/*
 * Collects the device name, model, serial and firmware strings one setter at a time; any field not
 * yet set stays null.
 */
package model;

/**
 * What a connected device told about itself: name, model, serial number and firmware revision.
 */
public class DeviceRecord {
    private String deviceName;
    private String deviceModel;
    private String serialNumber;
    private String firmware;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The firmware revision, when the device is of this type and told both; else null. */
    public FirmwareVersion getFirmwareVersion(DeviceType type) {
        // The model must start with the requested type's name; a missing firmware, an unrecognised
        // model or a different type yields null. A new FirmwareVersion is parsed on every call.
        if (firmware == null || DeviceType.fromModel(deviceModel) != type) {
            return null;
        }
        return new FirmwareVersion(firmware);
    }
}
