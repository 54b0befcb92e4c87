package model;

import java.util.Locale;

/**
 * A device's battery: its charge in percent and whether it is charging.
 */
public class BatteryInfo {
    private final int percent;
    private final boolean charging;

    public BatteryInfo(int percent, boolean charging) {
        this.percent = percent;
        this.charging = charging;
    }

    /**
     * From the voltage a USB Tentacle reports, in hundredths of a volt (V1's rule): above 4.0 V
     * full, below 3.5 V empty, in between 10 to 100 in steps of 10 (3.8 V gives 60).
     */
    public static BatteryInfo fromVoltage(int centivolts, boolean charging) {
        int percent = centivolts > 400 ? 100 : centivolts < 350 ? 0 : Math.max((centivolts - 350) / 5, 1) * 10;
        return new BatteryInfo(percent, charging);
    }

    public int getPercent() {
        return percent;
    }

    /** "57%", or "57% charging". */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d%%%s", percent, charging ? " charging" : "");
    }
}
