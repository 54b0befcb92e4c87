/*
 * Pairs the installed and available firmware versions and keeps the suppress flag in Prefs. The
 * flag's key includes the latest version, so a newer version starts with a fresh, unset key.
 */
package core;

import util.Prefs;

/**
 * A device's firmware version and the newer one available, for the update prompt. Versions are
 * "MM.mm" texts, so they compare as strings. "Do not show again" (suppressPrompt) holds until a
 * newer firmware is available.
 */
public class FirmwareInfo {
    private final String currentVersion;
    private final String latestVersion;

    public FirmwareInfo(String currentVersion, String latestVersion) {
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /** An update is available and its prompt was not turned off. */
    public boolean isPromptDue() {
        // The comparison is lexicographic: "01.09" < "01.10" holds only because both parts have
        // two digits. Equal versions never prompt.
        return currentVersion.compareTo(latestVersion) < 0 && !Prefs.getBoolean(key());
    }

    public void suppressPrompt() {
        Prefs.putBoolean(key(), true);
    }

    private String key() {
        // Example: latest version "02.05" gives the key "firmware_prompt_suppressed_02.05".
        return "firmware_prompt_suppressed_" + latestVersion;
    }
}
