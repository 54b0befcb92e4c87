/*
 * Holds a base timecode and frame rate set by setTime, plus a separate displayed copy that
 * toString prints. toSeconds turns the base into seconds, scaled by 1.001 for NTSC non-drop rates.
 * applyRateCorrection adds elapsed seconds to that value and divides the 1.001 back out.
 * setFromSeconds then splits the result into the displayed fields.
 */
package timecode.sync;

public class Timecode {

    private byte hours;
    private byte minutes;
    private byte seconds;
    private byte frames;
    private FrameRate rate;

    // The time shown by toString.
    // Set at construction and by setFromSeconds.
    private byte jamHours;
    private byte jamMinutes;
    private byte jamSeconds;
    private byte jamFrames;

    public Timecode(byte hr, byte min, byte sec, byte frame, FrameRate frameRate) {
        setTime(hr, min, sec, frame, frameRate);

        jamHours = hours;
        jamMinutes = minutes;
        jamSeconds = seconds;
        jamFrames = frames;
    }

    /**
     * Changes only the base fields; the displayed time stays as it was until setFromSeconds runs.
     */
    public void setTime(byte hr, byte min, byte sec, byte frame, FrameRate frameRate) {
        hours = hr;
        minutes = min;
        seconds = sec;
        frames = frame;
        rate = frameRate;
    }

    /**
     * E.g. base 01:00:00:00 at NTSC 30 non-drop gives 3603.6 s, and with 1.001 s elapsed the
     * result is (3603.6 + 1.001) / 1.001 = 3601 s.
     */
    double applyRateCorrection(final double elapsedSeconds) {
        double totalSeconds = elapsedSeconds + getTotalSeconds();
        // NTSC without drop frame runs 1.001 times slower, so divide by 1.001.
        if (!rate.isDropFrame() && rate.isNtsc()) {
            totalSeconds = totalSeconds / 1.001;
        }
        return totalSeconds;
    }

    @Override
    public String toString() {
        // Drop-frame rates separate the frames with a semicolon and all others with a colon, as in
        // 01:02:05;12.
        return HexUtil.toTwoDigitString(jamHours) +
                ":" +
                HexUtil.toTwoDigitString(jamMinutes) +
                ":" +
                HexUtil.toTwoDigitString(jamSeconds) +
                (rate.isDropFrame() ? ';' : ':') +
                HexUtil.toTwoDigitString(jamFrames);
    }

    private double getTotalSeconds() {
        return toSeconds(this);
    }


    public static double toSeconds(Timecode timecode) {
        double resultSeconds = (timecode.hours * 3600 + timecode.minutes * 60 + timecode.seconds
            + ((double)timecode.frames / (double)timecode.rate.getFps()));
        if (timecode.rate.isDropFrame() || !timecode.rate.isNtsc()) {
            return resultSeconds;
        }
        return  resultSeconds * 1.001;
    }

    void setFromSeconds(double elapsedSeconds) {

        // base time plus elapsed seconds, rate-corrected
        double totalSeconds = applyRateCorrection(elapsedSeconds);

        // Truncating byte casts, e.g. 3725.5 s at 25 fps gives 01:02:05 and frame 12; hours wrap
        // at midnight.
        jamHours = (byte) (totalSeconds / 3600 % 24);
        jamMinutes = (byte) ((totalSeconds / 60) % 60);
        jamSeconds = (byte) (totalSeconds % 60);
        jamFrames = (byte) ((totalSeconds % 1) * rate.getFps());

    }
}
