/*
 * Parses a dotted version string into three integers and orders versions numerically, part by
 * part, so 1.10.0 sorts after 1.9.0.
 */
package model;

/**
 * A firmware version "major.minor.patch", compared part by part.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {
    private final int[] parts = new int[3];

    /** Missing or unreadable parts count as 0: "1.2" is 1.2.0. */
    public FirmwareVersion(String name) {
        String[] given = name.trim().split("\\.");
        for (int i = 0; i < parts.length && i < given.length; i++) {
            try {
                // Non-digits are stripped first: "v1.10.3-beta" reads as 1.10.3, but "3rc2" reads
                // as 32. An empty or too-long part throws and becomes 0, and a fourth part is
                // ignored.
                parts[i] = Integer.parseInt(given[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return Integer.compare(parts[i], other.parts[i]);
            }
        }
        return 0;
    }

    /** Part 0 major, 1 minor, 2 patch. */
    public int part(int index) {
        return parts[index];
    }

    public String getVersionName() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    @Override
    public String toString() {
        return getVersionName();
    }
}
