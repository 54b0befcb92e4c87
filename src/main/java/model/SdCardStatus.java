/*
 * Immutable pair of flags reported for a recorder's SD card: whether a card is inserted and
 * whether its format must be redone before recording.
 */
package model;

/**
 * The state of a recorder's SD card: inserted or not, and whether it was formatted by an older
 * firmware (which the device must reformat before recording).
 */
public class SdCardStatus {
    private final boolean present;
    private final boolean legacyFirmware;

    public SdCardStatus(boolean present, boolean legacyFirmware) {
        this.present = present;
        this.legacyFirmware = legacyFirmware;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isLegacyFirmware() {
        return legacyFirmware;
    }
}
