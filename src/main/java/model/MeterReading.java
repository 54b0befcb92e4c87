package model;

/**
 * A level in percent with a flag shown beside it (for a battery: charging).
 */
public class MeterReading {
    private final int percent;
    private final boolean flag;

    public MeterReading(int percent, boolean flag) {
        this.percent = percent;
        this.flag = flag;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isClipping() {
        return flag;
    }
}
