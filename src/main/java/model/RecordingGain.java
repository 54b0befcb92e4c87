/*
 * Immutable gain in dB with its allowed bounds; nothing clamps the gain to those bounds.
 */
package model;

/**
 * A recorder's input gain in dB with the bounds the device allows.
 */
public class RecordingGain {
    private final float gain;
    private final float min;
    private final float max;

    public RecordingGain(float gain, float min, float max) {
        this.gain = gain;
        this.min = min;
        this.max = max;
    }

    public float getGain() {
        return gain;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    /** The gain at this share of the range: 50 % of 0..40 dB is 20 dB. */
    public static float fromPercentage(float percent, float min, float max) {
        // Linear and unclamped: 25 % of -10..30 dB is -10 + 0.25 × 40 = 0 dB, and 150 % of 0..40
        // dB is 60 dB.
        return min + percent / 100.0f * (max - min);
    }
}
