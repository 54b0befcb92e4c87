/*
 * Drives a press through handleTouch. Down resets the state and, when holds are allowed, starts a
 * ticker on the main looper. Up or cancel stops the ticker and reports a tap or a cancel, unless
 * the hold already completed. downTime and longPressed are shared by handleTouch and the ticker,
 * and both run on the main thread.
 */
package touch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a tap from a hold on a view that hands it its touches. A release before the hold time is
 * a tap when taps are allowed, else a cancelled press; holding for the hold time (when holds are
 * allowed) is a long press, with the hold's progress reported on the way.
 */
public class TouchHandler {
    /**
     * A hold lasts one second unless another time is given, and progress is reported every 20 ms.
     */
    private static final int DEFAULT_HOLD_MS = 1000;
    private static final long PROGRESS_INTERVAL_MS = 20;

    public interface Listener {
        void onTap(View view, String tag);

        void onProgress(long ms, long holdTime, boolean longPress);

        void onPressDown(View view, String tag);

        void onLongPress(View view, String tag);

        void onCancel(View view, String tag);
    }

    private final Listener listener;
    private final long holdTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long downTime;
    private boolean longPressed;
    private Runnable holdTicker;

    public TouchHandler(Listener listener, int holdMs) {
        this.listener = listener;
        this.holdTime = holdMs;
    }

    public TouchHandler(Listener listener) {
        this(listener, DEFAULT_HOLD_MS);
    }

    public boolean handleTouch(View view, MotionEvent event, boolean tapEnabled, boolean holdEnabled, String tag) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = SystemClock.uptimeMillis();
                longPressed = false;
                listener.onPressDown(view, tag);
                if (holdEnabled) {
                    // Each tick reports elapsed time capped at the hold time: 600 ms of 1000 gives
                    // onProgress(600, 1000, false). At or past 1000 ms it reports the full hold,
                    // fires onLongPress once and stops rescheduling.
                    holdTicker = () -> {
                        long ms = SystemClock.uptimeMillis() - downTime;
                        longPressed = ms >= holdTime;
                        listener.onProgress(Math.min(ms, holdTime), holdTime, longPressed);
                        if (longPressed) {
                            listener.onLongPress(view, tag);
                        } else {
                            handler.postDelayed(holdTicker, PROGRESS_INTERVAL_MS);
                        }
                    };
                    handler.post(holdTicker);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stopping the ticker first keeps a late tick from turning a released press into a
                // long press.
                handler.removeCallbacks(holdTicker);
                // After a long press the release reports nothing more. Otherwise progress resets
                // to 0, and ACTION_CANCEL or a disabled tap counts as a cancel.
                if (!longPressed) {
                    listener.onProgress(0, holdTime, false);
                    if (tapEnabled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onTap(view, tag);
                    } else {
                        listener.onCancel(view, tag);
                    }
                }
                break;
            default:
                break;
        }
        // Always true, so a touch listener that returns it keeps receiving the gesture after the
        // down.
        return true;
    }
}
