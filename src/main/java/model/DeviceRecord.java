package model;

/**
 * What a connected device told about itself: name, model, serial number and firmware revision
 * (its "option" string).
 */
public class DeviceRecord {
    private String deviceName;
    private String deviceModel;
    private String serialNumber;
    private String deviceOption;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setDeviceOption(String deviceOption) {
        this.deviceOption = deviceOption;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The firmware revision, when the device is of this type and told both; else null. */
    public FirmwareVersion getFirmwareVersion(DeviceType type) {
        if (deviceOption == null || DeviceType.fromModel(deviceModel) != type) {
            return null;
        }
        return new FirmwareVersion(deviceOption);
    }
}
