package core;

import model.FirmwareVersion;
import util.Prefs;

/**
 * A device's firmware against the newest one, for the update prompt; "do not show again" is kept
 * per newest version.
 */
public class FirmwareInfo {
    private final FirmwareVersion current;
    private final FirmwareVersion latest;

    public FirmwareInfo(FirmwareVersion current, FirmwareVersion latest) {
        this.current = current;
        this.latest = latest;
    }

    /** True when the device's firmware is older than the newest and the prompt was not turned off. */
    public boolean isPromptDue() {
        return current.compareTo(latest) < 0 && !Prefs.getBoolean(key());
    }

    public String getCurrentVersion() {
        return current.getVersionName();
    }

    public String getLatestVersion() {
        return latest.getVersionName();
    }

    public void suppressPrompt() {
        Prefs.putBoolean(key(), true);
    }

    private String key() {
        return "firmware_prompt_suppressed_" + latest.getVersionName();
    }
}
