/*
 * Schedules its action once on the main looper.
 */
package timing;

import android.os.Handler;
import android.os.Looper;

/** Runs an action once the delay has passed since start(); stop() before that keeps it from running. */
public class DelayTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final long delayMs;

    public DelayTimer(Runnable action, long delayMs) {
        this.action = action;
        this.delayMs = delayMs;
    }

    public void start() {
        // Stopping first restarts the delay, so calling start twice leaves one pending run,
        // counted from the second call.
        stop();
        handler.postDelayed(action, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(action);
    }
}
