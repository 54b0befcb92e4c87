/*
 * Holds an hour, minute and second, clamping each to 23, 59 or 59 when it is set at or above its
 * limit.
 */
package timecode.sync;

public class ClockTime {

    private int hours;
    private int minutes;
    private int seconds;

    public ClockTime(int hours, int minutes, int seconds, int ms) {

        setTime(hours, minutes, seconds, ms);
    }

    /**
     * Values below a limit, negatives included, are stored unchanged; e.g. setTime(25, 30, 61, 0)
     * yields 23:30:59.
     */
    public void setTime(int hours, int minutes, int seconds, int ms) {
        if (hours < 24) {
            this.hours = hours;
        } else this.hours = 23;
        if (minutes < 60) {
            this.minutes = minutes;
        } else this.minutes = 59;
        if (seconds < 60) {
            this.seconds = seconds;
        } else this.seconds = 59;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getHours() {
        return hours;
    }

}
