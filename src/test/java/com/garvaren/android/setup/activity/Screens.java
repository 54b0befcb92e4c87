/*
 * Helpers shared by the activity tests. They advance the main looper's simulated clock, poll a
 * condition until it holds or fail the test, send a touch gesture to a view, and open V2's list
 * with the given StandInTentacle devices before tapping its first row. Every wait goes through
 * idle, so posted callbacks and timers run while it waits.
 */
package com.garvaren.android.setup.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrilix.sync.setup.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInAir;
import standin.StandInTentacle;

/** Test support: the main looper's clock, waits on the stand-ins' threads, and V2's list opening a device screen. */
public final class Screens {
    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time; idle(0)
     * runs only what is already due.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the looper in 20 ms steps, giving the audio link's reader thread time, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, about 6 s of looper time, after which the assertion below fails the
        // test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the USB stand-in's thread, the main looper's clock running on. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            SystemClock.sleep(10);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presses the view for the given time and lets go. */
    public static void press(View view, long holdMs) {
        // Both events carry this down time, so the up event belongs to the same gesture as the
        // down event.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The view posts its click from the up event, and this idle runs it.
        idle(0);
    }

    /** Brings the devices up and taps the first row of V2's list; the list's next started activity is that device's screen. */
    public static DeviceListActivity tapFirstRow(StandInTentacle... devices) {
        StandInAir.bringUp(devices);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Gives the list one simulated second to show the devices; with no row, getChildAt returns
        // null and the click throws.
        idle(1000);
        ((ListView) list.findViewById(R.id.deviceList)).getChildAt(0).performClick();
        return list;
    }
}
