/*
 * A mutable timecode whose toString prints two-digit fields, so 1, 2, 3, 4 becomes 01:02:03:04.
 * The frame rate is not printed.
 */
package timecode;

import java.util.Locale;

/** A timecode and its frame rate (V3's Track E values). */
public class Timecode {
    public int hours;
    public int minutes;
    public int seconds;
    public int frames;
    public Object frameRate;

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", hours, minutes, seconds, frames);
    }
}
