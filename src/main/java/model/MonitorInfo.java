package model;

/**
 * The Track E's status details: the state of its SD card.
 */
public class MonitorInfo extends SdCardStatus {
    public MonitorInfo(boolean present, boolean legacyFirmware) {
        super(present, legacyFirmware);
    }
}
