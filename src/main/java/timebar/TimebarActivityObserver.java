/*
 * Carries out the Timebar view model's events on the activity: the keep-screen-on flag, the
 * battery polling timer and the advertisement scan, chosen by the kind fixed at construction. All
 * timer callbacks go to one shared main-thread handler with the activity as token. Removing that
 * token cancels every pending tick for that activity at once.
 */
package timebar;

import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.ui.device.timebar.TimebarActivity;

import core.BleScanner;
import logging.Logger;

/**
 * The Timebar screen's observers of its view model, by kind: 0 paused (the screen stays on while the
 * device is not paused), 1 start the battery timer (every BATTERY_MS the view model reads the
 * live values), 2 and 3 start and stop the advertisement scan, 4 stop the battery timer, 5 stop
 * keeping the screen on, 6 the timecode match popup to hide (none is shown: logged).
 */
public class TimebarActivityObserver implements Observer<Object> {
    private static final long BATTERY_MS = 2000;
    private static final Handler timers = new Handler(Looper.getMainLooper());
    private final TimebarActivity activity;
    private final int kind;

    public TimebarActivityObserver(TimebarActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Each tick reads live values and posts the next one, so polling repeats every two seconds
     * until kind 4 removes the activity's callbacks.
     */
    private void tick() {
        activity.viewModel.readLiveValues();
        timers.postDelayed(this::tick, activity, BATTERY_MS);
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 0:
                // True (paused) lets the screen sleep; false or null keeps it on.
                if (Boolean.TRUE.equals(value)) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case 1:
                // Pending ticks are cleared first, so a repeated start leaves one chain of ticks,
                // not two.
                timers.removeCallbacksAndMessages(activity);
                timers.postDelayed(this::tick, activity, BATTERY_MS);
                break;
            case 2:
                BleScanner.getInstance().startScan(false, false, 0);
                break;
            case 3:
                BleScanner.getInstance().stopScan();
                break;
            case 4:
                timers.removeCallbacksAndMessages(activity);
                break;
            case 5:
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                Logger.d("timecode match popup", value);
                break;
        }
    }
}
