package firmware;

import model.FirmwareVersion;

/**
 * Firmware versions the app knows of.
 */
public class FirmwareVersions {
    /** The first Track E firmware that streams audio for monitoring. */
    public static final FirmwareVersion MINIMUM_MONITORING_VERSION = new FirmwareVersion("1.0.4");
    /** The newest Track E firmware; older ones get the update prompt. */
    public static final FirmwareVersion LATEST_TRACK_E_VERSION = new FirmwareVersion("1.1.0");
}
