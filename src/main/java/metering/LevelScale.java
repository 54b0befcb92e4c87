/*
 * Maps a dB level onto 0..1 for drawing. The floor is -80 dB for format 0 and -60 dB for any other
 * format, the top is fixed at 0 dB, and the mid and high thresholds are fixed as well.
 */
package metering;

/**
 * The dB scale of the level meter and the waveform: format 1 (24-bit recording) spans -60..0 dB,
 * format 0 (32-bit float recording) -80..0 dB. Levels from -18 dB on are "mid", from -6 dB on
 * "high".
 */
public class LevelScale {
    private final int format;
    private final float min;

    public LevelScale(int format) {
        this.format = format;
        this.min = format == 0 ? -80.0f : -60.0f;
    }

    public int getFormat() {
        return format;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return 0.0f;
    }

    public float getRange() {
        return getMax() - min;
    }

    /** 0 at the minimum, 1 at the maximum. */
    public float toRelative(float level) {
        // Nothing is clamped: with format 1, -18 dB gives 42/60 = 0.7, and -70 dB gives a negative
        // share.
        return (level - min) / getRange();
    }

    public float getMidLevel() {
        return -18.0f;
    }

    public float getHighLevel() {
        return -6.0f;
    }
}
