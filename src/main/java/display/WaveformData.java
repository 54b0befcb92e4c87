/*
 * An immutable bundle of optional waveform changes whose fields are boxed so a sender can leave
 * any of them null. TrackEEventHandler forwards level, format and mute to the level meter and
 * ignores extra.
 */
package display;

/** A change for the waveform view: a level, the file format, mute (each null: unchanged). */
public class WaveformData {
    public final Float level;
    public final Integer format;
    public final Boolean muted;
    public final Object extra;

    public WaveformData(Float level, Integer format, Boolean muted, Object extra) {
        this.level = level;
        this.format = format;
        this.muted = muted;
        this.extra = extra;
    }
}
