/*
 * Carries a battery percentage and a charging flag as a MeterReading, built directly, from a
 * view-model triple, or from a voltage in centivolts.
 */
package model;

import java.util.Locale;

/**
 * A device's battery: its charge in percent and whether it is charging (the Track E screen shows
 * it as a MeterReading).
 */
public class BatteryInfo extends MeterReading {
    public BatteryInfo(int percent, boolean charging) {
        super(percent, charging);
    }

    /** As the Track E's view model gives it: level, a battery state (not kept), charging. */
    public BatteryInfo(short level, int state, boolean charging) {
        // The level is widened from short and the state is dropped.
        this(level, charging);
    }

    /**
     * From the voltage a USB Tentacle reports, in hundredths of a volt (V1's rule): above 4.0 V
     * full, below 3.5 V empty, in between 10 to 100 in steps of 10 (3.8 V gives 60).
     */
    public static BatteryInfo fromVoltage(int centivolts, boolean charging) {
        // Integer division rounds down before the floor of 1 applies: 352 gives 2/5 = 0, raised to
        // 1, so 10. Exactly 400 also gives 100, and 349 gives 0.
        int percent = centivolts > 400 ? 100 : centivolts < 350 ? 0 : Math.max((centivolts - 350) / 5, 1) * 10;
        return new BatteryInfo(percent, charging);
    }

    /** "57%", or "57% charging". */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d%%%s", getPercent(), isCharging() ? " charging" : "");
    }
}
