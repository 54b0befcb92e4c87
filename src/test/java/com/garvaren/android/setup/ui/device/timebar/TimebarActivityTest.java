/*
 * Checks TimebarActivity under Robolectric, over the air through StandInAir and over USB through
 * the shadowed USB manager. Tests set the timebar's or box's fields and open the screen with a
 * device address or a USB selection extra. They then check header, labels, frame rate, battery and
 * mode icons, and drive the transport buttons while reading back the device's state. The static
 * helpers open, await, text and image take the activity as an argument instead of using a field.
 * Timers and scans are run forward with idle. The USB device answers on a thread of its own, so
 * USB checks go through await.
 */
package com.garvaren.android.setup.ui.device.timebar;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaren.android.setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.keys.FreshStatics;
import app.keys.TentacleDevice;
import core.UsbSyncManager;
import standin.StandInAir;
import standin.StandInTentacle;
import standin.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class TimebarActivityTest {
    /**
     * Prefix shared by the intent extras the screen reads and the result extras it returns.
     */
    static final String EXTRA = "com.garvaren.android.setup.";
    private final StandInTentacle timebar = new StandInTentacle(StandInTentacle.TIMEBAR, "Bar A", "C0:FF:EE:00:00:04");
    private TimebarActivity activity;

    /**
     * setClass fills in the target, so callers pass an intent holding only extras. idle(1000)
     * gives the first reads time to come back.
     */
    static TimebarActivity open(Intent intent) {
        TimebarActivity opened = Robolectric.buildActivity(TimebarActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), TimebarActivity.class)).setup().get();
        idle(1000);
        return opened;
    }

    /**
     * StandInAir.bringUp must come first so the device at timebar.address can be reached when the
     * screen connects.
     */
    private void open() {
        StandInAir.bringUp(timebar);
        activity = open(new Intent().putExtra(EXTRA + "TENTACLE_DEVICE_ADDRESS", timebar.address));
    }

    /** Waits (real time) for the USB stand-in's thread, the main looper's clock running on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms sleep plus 10 ms idle, about three seconds. The closing
        // assert fails the test if the condition never came true.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheDevicesValuesAndKeepsThemLive() {
        // fps 30 with dropFrame and ntsc both on shows as "29.97 DF fps". timecodeSource 2 shows
        // as "wireless sync".
        timebar.battery = 45;
        timebar.fps = 30;
        timebar.dropFrame = timebar.ntsc = true;
        timebar.timecodeSource = 2;
        open();
        assertEquals("Bar A", text(activity, R.id.sync_e_header_title));
        assertEquals("Timebar", text(activity, R.id.timebar_label_text));
        assertEquals("29.97 DF fps", text(activity, R.id.timebar_framerate_text));
        assertEquals("wireless sync", text(activity, R.id.sync_e_primary_label));
        assertEquals(TentacleDevice.batteryIcon(45), image(activity, R.id.sync_e_upper_icon));
        // greenMode is still false here, so the mode icon is the disconnected one.
        assertEquals(R.drawable.status_disconnected_v3, image(activity, R.id.sync_e_primary_icon));
        assertEquals("Connected", text(activity, R.id.timebar_connection_text));
        // The battery timer and the scan keep battery and mode live.
        timebar.battery = 5;
        timebar.greenMode = true;
        // 2500 ms lets the battery timer and the scan run at least once. Both the new battery
        // level 5 and green mode then show.
        idle(2500);
        assertEquals(TentacleDevice.batteryIcon(5), image(activity, R.id.sync_e_upper_icon));
        assertEquals(R.drawable.status_connected_v3, image(activity, R.id.sync_e_primary_icon));
    }

    @Test
    public void buttonsPlayPauseRecordAndStopTheDevice() {
        StandInAir.bringUp(timebar);
        // Turned, then left and back: the screen talks to the device again.
        ActivityController<TimebarActivity> screen = Robolectric.buildActivity(TimebarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TimebarActivity.class).putExtra(EXTRA + "TENTACLE_DEVICE_ADDRESS", timebar.address)).setup();
        idle(1000);
        // The screen goes through recreate, pause and stop. `activity` is then taken from the
        // resumed controller, so the buttons below belong to the screen that reconnected.
        screen.recreate().pause().stop();
        idle(500);
        activity = screen.restart().resume().get();
        idle(1000);
        TextView primary = activity.findViewById(R.id.timebar_primary_button);
        TextView secondary = activity.findViewById(R.id.timebar_secondary_button);
        // Each row names the button to click ("p" primary, "s" secondary), the state the device
        // should reach, the state text, and the two button labels afterwards. For example, the
        // first primary click moves state to 5, "Playing", with labels "Pause" and "Stop". A
        // second primary click moves it to 6, "Paused".
        String[][] steps = {{"p", "5", "Playing", "Pause", "Stop"}, {"p", "6", "Paused", "Resume", "Stop"},
                {"p", "5", "Playing", "Pause", "Stop"}, {"s", "3", "Stopped", "Play", "Record"}, {"s", "4", "Recording", "Play", "Stop"}};
        for (String[] step : steps) {
            (step[0].equals("p") ? primary : secondary).performClick();
            idle(500);
            assertEquals(Integer.parseInt(step[1]), timebar.state);
            assertEquals(step[2], text(activity, R.id.timebar_state_text));
            assertEquals(step[3], primary.getText().toString());
            assertEquals(step[4], secondary.getText().toString());
        }
        // In the Recording state the primary button is disabled and the transport icon shows the
        // record header icon.
        assertFalse(primary.isEnabled());
        assertEquals(R.drawable.icon_header_record, image(activity, R.id.timebar_transport_icon));
    }

    @Test
    public void deviceIconOpensTheChooserAndTheChosenIconReachesTheDevice() {
        open();
        activity.findViewById(R.id.sync_e_header_image).performClick();
        idle(300);
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.device_icon_grid_view);
        // Grid position 5 sends icon 5. The header then shows modelIcon for
        // DeviceModel.values()[5], the same index.
        icons.performItemClick(icons.getChildAt(5), 5, 5);
        idle(500);
        assertEquals(5, timebar.icon);
        assertEquals(TentacleDevice.modelIcon(app.keys.DeviceModel.values()[5]), image(activity, R.id.sync_e_header_image));
    }

    @Test
    @Config(shadows = {StandInUsbDevice.Manager.class, StandInUsbDevice.Connection.class})
    public void overUsbShowsTheDevicesValuesAndTheButtonsReachIt() throws Exception {
        FreshStatics.reset(UsbSyncManager.class); // the USB link is a singleton other tests may leave open
        StandInUsbDevice box = new StandInUsbDevice(0x16D0);
        // timecodeSource 1 on the box shows as "external (LTC in)". The box's other values come
        // out as 80 battery and 25.00 fps.
        box.timecodeSource = 1;
        box.attach(true);
        activity = open(new Intent().putExtra(EXTRA + "TENTACLE_USB_SELECTED", 0));
        // Waits for both the name and the "Stopped" state, because the box's replies come in
        // separately on its thread.
        await(() -> text(activity, R.id.sync_e_header_title).equals("USB Box") && text(activity, R.id.timebar_state_text).equals("Stopped"));
        assertEquals("Timebar on USB", text(activity, R.id.timebar_label_text));
        assertEquals("external (LTC in)", text(activity, R.id.sync_e_primary_label));
        assertEquals("25.00 fps", text(activity, R.id.timebar_framerate_text));
        assertEquals(TentacleDevice.batteryIcon(80), image(activity, R.id.sync_e_upper_icon));
        assertEquals(R.drawable.status_connected_v3, image(activity, R.id.sync_e_primary_icon));
        // The secondary button starts recording over USB. The box's transport becomes 4, the same
        // value the wireless steps table uses for Recording.
        activity.findViewById(R.id.timebar_secondary_button).performClick();
        await(() -> text(activity, R.id.timebar_state_text).equals("Recording"));
        assertEquals(4, box.transport);
        activity.viewModel.stopCommunication(); // as onStop: the link (a singleton) is let go
    }

    @Test
    public void backGivesTheDisconnectResultAndNoFrameRateWithoutOne() {
        // With only a name extra and no device, nothing supplies a frame rate, so the label stays
        // empty.
        activity = open(new Intent().putExtra(EXTRA + "TENTACLE_DEVICE_NAME", "Bar B"));
        assertEquals("", text(activity, R.id.timebar_framerate_text));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Back gives the disconnect action and the name from the launch intent, even though no
        // device was ever reached.
        assertEquals("intent.action.disconnect", result.getAction());
        assertEquals("Bar B", result.getStringExtra(EXTRA + "TENTACLE_DEVICE_NAME"));
    }
}
