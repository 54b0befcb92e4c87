package model;

/**
 * A device's battery: level in percent and whether it is charging (the middle argument, a battery
 * state, is not kept).
 */
public class BatteryInfo extends MeterReading {
    public BatteryInfo(short level, int state, boolean charging) {
        super(level, charging);
    }
}
