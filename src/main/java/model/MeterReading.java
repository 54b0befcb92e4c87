/*
 * Immutable percentage and charging flag; no range check is made, so the percentage is whatever
 * the caller supplied.
 */
package model;

/**
 * A battery level in percent, and whether the battery is charging.
 */
public class MeterReading {
    private final int percent;
    private final boolean charging;

    public MeterReading(int percent, boolean charging) {
        this.percent = percent;
        this.charging = charging;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isCharging() {
        return charging;
    }
}
