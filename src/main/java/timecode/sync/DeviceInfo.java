/*
 * Mutable holder for a device's name, identifier, version, firmware and hardware revisions and
 * serial number, each reached through a getter and setter pair.
 */
package timecode.sync;

public class DeviceInfo {
    /**
     * Every field starts as an empty string, not null, so a getter returns a non-null value unless
     * a setter has stored null.
     */
    private String name = "";
    private String identifier = "";
    private String version = "";
    private String firmwareRevision = "";
    private String hardwareRevision = "";
    private String serialNumber = "";

    public void setExtra(String string) {
        // the value is ignored
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
