/*
 * Debounces a task onto the main thread. Each run() cancels the pending post of the same Runnable
 * and posts it again, so a burst of calls ends in a single run, delayMs after the last call.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after a delay; a new run() replaces a pending one. */
public class DelayedRunner {
    private static final long DEFAULT_DELAY_MS = 300;
    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls run().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long delayMs;

    public DelayedRunner(Runnable task) {
        this(task, DEFAULT_DELAY_MS);
    }

    public DelayedRunner(Runnable task, long delayMs) {
        this.task = task;
        this.delayMs = delayMs;
    }

    public void run() {
        // Removing first is what turns calls at 0, 200 and 400 ms into one run at 700 ms with the
        // 300 ms default, instead of three runs.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMs);
    }
}
