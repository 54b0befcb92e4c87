/*
 * Tests the Set All screen by opening it the way the device list does, then driving its controls
 * and checking the values each StandInTentacle ends up with, plus the toasts and button texts
 * shown. Every test must call open first: it fills StandInAir, builds DeviceListActivity, clicks
 * the sheet's Set All button and builds SetAllActivity from the intent the list started, keeping
 * it in activity. key and touch then act on that stored activity's views. Between steps the tests
 * pass idle a span in milliseconds so the screen's delayed work can run before the assertions.
 */
package com.garvaren.android.setup.ui.deviceList.setAll;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.garvaren.android.setup.ui.settings.SettingsActivity;
import com.garvaren.android.setup.view.ImageTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;

import standin.StandInAir;
import standin.StandInTentacle;

/** V3's Set All screen, opened from V3's list, with V2's device manager and stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class SetAllActivityTest {
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01");
    private final StandInTentacle trackE = new StandInTentacle(StandInTentacle.TRACK_E, "Track E", "C0:FF:EE:00:00:02");
    /**
     * away is of the same type as syncE, so Set All tries to write it too; the main test takes it
     * off the air after opening, so it is still listed but cannot be reached.
     */
    private final StandInTentacle away = new StandInTentacle(StandInTentacle.SYNC_E, "Far away", "C0:FF:EE:00:00:03");
    private SetAllActivity activity;

    /** Opens Set All the way the list does (its sheet's button). */
    private void open(StandInTentacle... devices) {
        // The devices go on the air before the list is built so the list can show them; the
        // one-second idle below gives it that time before the sheet button is pressed.
        StandInAir.bringUp(devices);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(1000);
        ((ImageTextButton) list.findViewById(R.id.sheet_set_all_button)).iconButton.performClick();
        // The click only records the intent in Robolectric's shadow; building SetAllActivity from
        // that intent keeps whatever extras the list put in it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        activity = Robolectric.buildActivity(SetAllActivity.class, intent).setup().get();
        idle(0);
    }

    /**
     * Each pass sends one key-down straight to the SeekBar's onKeyDown, so DPAD_RIGHT raises and
     * DPAD_LEFT lowers the progress by the bar's key increment, once per time.
     */
    private void key(int id, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            ((SeekBar) activity.findViewById(id)).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    /**
     * Down time and event time are both now on the uptime clock, at point (0,0), so an ACTION_DOWN
     * and an ACTION_UP sent with an idle between them act like a press held that long.
     */
    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void homeArrowClosesTheScreen() {
        open(syncE);
        assertNotNull(activity.getSupportActionBar());
        // android.R.id.home is the id the up arrow reports; the call must return true and leave
        // the activity finishing.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenValuesAreSetOnEveryPairedDeviceAndTheUnreachedAreNamed() {
        open(syncE, trackE, away);
        // All three devices are listed when the screen opens; removing away only now means the
        // screen still tries it and must name it as not reached.
        StandInAir.remove(away);
        // Choosing the 29.97 rate is what makes the drop-frame row visible, and its checkbox is
        // clicked next.
        activity.findViewById(R.id.rate_2997_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.set_all_drop_frame_row).getVisibility());
        activity.findViewById(R.id.set_all_drop_frame_checkbox).performClick();
        activity.findViewById(R.id.set_all_mic_button).performClick();
        activity.findViewById(R.id.set_all_auto_mic_on).performClick();
        // One step right on the power-off bar must read 12 h, which later shows up on syncE as
        // apTime 12.
        key(R.id.set_all_power_off_seek_bar, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals("12 h", ((TextView) activity.findViewById(R.id.set_all_power_off_value)).getText().toString());
        key(R.id.set_all_led_seek_bar, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        // The shown LED value is 25 plus the bar's progress, as a percentage of 255 with integer
        // division: progress 200 gives 225, and 225 * 100 / 255 = 88, shown as 88 %.
        int led = 25 + ((SeekBar) activity.findViewById(R.id.set_all_led_seek_bar)).getProgress();
        assertEquals(led * 100 / 255 + " %", ((TextView) activity.findViewById(R.id.set_all_led_value)).getText().toString());

        Button setAll = activity.findViewById(R.id.set_all_button);
        setAll.performClick();
        // Right after the click the button counts through the devices, starting at 1 of 3, and
        // stays disabled until the round ends.
        assertEquals("Setting 1 of 3…", setAll.getText().toString());
        assertTrue(!setAll.isEnabled());
        idle(15000);
        // The 29.97 choice reaches the device as fps 30 with ntsc set, and the checked box adds
        // dropFrame.
        assertEquals(30, syncE.fps);
        assertTrue(syncE.ntsc && syncE.dropFrame);
        assertEquals(1, syncE.volume);
        assertEquals(1, syncE.autoMic);
        assertEquals(12, syncE.apTime);
        // led below 255 proves the DPAD_LEFT press moved the bar, so trackE's ledLimit matching it
        // shows the value went to every paired device, not only syncE.
        assertTrue(led < 255);
        assertEquals(led, trackE.ledLimit);
        // away still has fps 25 because it was never written; the toast counts 2 of 3 and names
        // it, while the button text changes to Set on all devices.
        assertEquals(25, away.fps);
        assertEquals("Set on 2 of 3 devices. Not reached: Far away", ShadowToast.getTextOfLatestToast());
        assertEquals("Set on all devices", setAll.getText().toString());
        assertTrue(setAll.isEnabled());
    }

    @Test
    public void heldOrTappedButtonSetsThePhonesTimeOnTheSyncEs() {
        // Only syncE should take the phone's time; with trackE also listed, the toast's 1 of 1
        // shows the count covers that one device alone.
        open(syncE, trackE);
        Button phoneTime = activity.findViewById(R.id.set_all_phone_time_button);
        touch(phoneTime, MotionEvent.ACTION_DOWN);
        idle(1000);
        // While the press is held the button carries a background; after release and 3000 ms it is
        // null again.
        assertNotNull(phoneTime.getBackground());
        touch(phoneTime, MotionEvent.ACTION_UP);
        idle(3000);
        assertNull(phoneTime.getBackground());
        // With the auto_start setting off, a one-second hold is expected to leave syncE's clock on
        // its earlier year.
        assertEquals(2024, syncE.rtcNow().getYear());

        // A 2500 ms hold sets the time: syncE's clock then lies within ten seconds of
        // LocalDateTime.now().
        touch(phoneTime, MotionEvent.ACTION_DOWN);
        idle(2500);
        touch(phoneTime, MotionEvent.ACTION_UP);
        idle(3000);
        assertTrue(Math.abs(Duration.between(LocalDateTime.now(), syncE.rtcNow()).getSeconds()) < 10);
        assertEquals("Set on 1 of 1 devices.", ShadowToast.getTextOfLatestToast());

        // With V3's setting on, a tap sets it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("auto_start").performClick();
        // open builds a fresh list and Set All for away alone; the auto_start preference clicked
        // above must carry over, so a down and up with no idle between them, a tap, is enough.
        open(away);
        touch(activity.findViewById(R.id.set_all_phone_time_button), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.set_all_phone_time_button), MotionEvent.ACTION_UP);
        idle(30000); // after the Sync E no longer in range
        // Matching the current year on away's clock shows the tap set it.
        assertEquals(LocalDateTime.now().getYear(), away.rtcNow().getYear());
    }
}
