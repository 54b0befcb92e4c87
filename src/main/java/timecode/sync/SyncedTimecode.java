package timecode.sync;

import android.os.SystemClock;

/**
 * Runs forward from the last accepted sync on the elapsedRealtime clock, so the shown time keeps
 * advancing between syncs.
 */
public class SyncedTimecode extends Timecode {

    // elapsedRealtime (ms) at which the last accepted sync was taken.
    private long lastSyncTime;
    // number of consecutive syncs skipped for being more than 20ms off.
    private int correctionCount;

    public SyncedTimecode(byte hr, byte min, byte sec, byte frames, FrameRate frameRate, int delayMillis, long timeTakenNanos) {
        super(hr, min, sec, frames, frameRate);

        resync(hr,min,sec,frames,frameRate,delayMillis, timeTakenNanos);

        // Nanoseconds become milliseconds before the delay is added, e.g. 5,000,000,000 ns and 40
        // ms give 5040; elapsedRealtime is subtracted from this, so both must use the same clock.
        lastSyncTime = (timeTakenNanos / 1000000) + delayMillis;
        correctionCount = 0;
    }

    // Elapsed Real Time on the clock will always run forward.
    // Even when changing from battery to plugged in, it will not jump back in time.
    private double elapsedSeconds() {
        double elapsedMillis = SystemClock.elapsedRealtime() - lastSyncTime;
        return elapsedMillis / 1000f;
    }

    private void syncToClock() {
        setFromSeconds(elapsedSeconds());
    }

    public void resync(byte hr, byte min, byte sec, byte frames, FrameRate frameRate, int delay, long timeTakenNanos) {
        // at the time the message arrives (i.e. now), the device's time is:
        long syncTimeNow = (timeTakenNanos / 1000000) + delay;
        Timecode newTimecode = new Timecode(hr, min, sec, frames, frameRate);

        // Received time plus the time passed since the message arrived, rate-corrected like the
        // local time.
        double newTotalSeconds = newTimecode.applyRateCorrection(elapsedSince(syncTimeNow));

        // the locally running time, to compare against the received one
        final double localTime = getTotalSeconds();

        // if the times are close or too many syncs were skipped, sync now
        if ( differenceMillis(localTime, newTotalSeconds) < 1 || correctionCount > 3 ) {
            // adopt the received time
            super.setTime(hr, min, sec, frames, frameRate);

            // The accepted sync becomes the base that elapsedSeconds counts from.
            lastSyncTime = syncTimeNow;
            correctionCount = 0;
        } else if (differenceMillis(localTime, newTotalSeconds) > 20) {
            // if the difference is more than 20ms, skip this sync and count it.
            correctionCount++;
            // The return keeps the raised count; a difference between 1 and 20 ms neither adopts
            // the time nor counts, it only clears the counter below.
            return;
        }

        // you got this far so resets counter.
        correctionCount = 0;
    }

    private static double differenceMillis(double value1, double value2) {
        // Seconds to milliseconds, e.g. 0.015 s apart gives 15.
        return (Math.abs(value1-value2)) * 1000f;
    }

    @Override
    public String toString() {
        // Each call first advances the shown fields from the clock, so two calls can print
        // different times.
        syncToClock();
        return super.toString();
    }

    private double elapsedSince(long syncTimeNow) {
        double elapsedMillis = SystemClock.elapsedRealtime() - syncTimeNow;

        return elapsedMillis / 1000f;
    }

    public double getTotalSeconds() {
        return applyRateCorrection(elapsedSeconds());
    }


}
