/*
 * Exercises TrackEActivity under Robolectric with the StandInAir.Radio shadow. Each test opens the
 * screen with the intent DeviceListActivity starts for a tapped Track E row. It then drives the
 * record button, the monitor toggle, the icon chooser, playback and the proximity sensor, and
 * reads back track's state, icon, recordings and playbackSpeed. Recording state carries over
 * between taps: each tapRecord toggles it. Tests that need a stopped device tap twice, or rely on
 * the next tap ending a recording. Monitoring is checked through viewModel.monitor.isRunning() and
 * the toggle's checked and enabled flags, polled with until where the audio link starts
 * asynchronously.
 */
package com.garvaren.android.setup.ui.device.trackE;

import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.tapFirstRow;
import static com.garvaren.android.setup.activity.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.activity.DeviceListActivity;
import com.garvaren.android.ui.TentacleRecordButton;
import com.garvaren.android.ui.TentacleToggleImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInAir;
import standin.StandInTentacle;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAir.Radio.class)
public class TrackEActivityTest {
    private final StandInTentacle track = new StandInTentacle(StandInTentacle.TRACK_E, "Track A", "C0:FF:EE:00:00:02");
    private TrackEActivity activity;

    /** Opens V3's screen with the intent a tap on the Track E in the device list gives. */
    private void open() {
        // The list starts an intent aimed at its own Track E screen. Replacing the component keeps
        // its extras, such as the address, but opens TrackEActivity.
        DeviceListActivity list = tapFirstRow(track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        intent.setComponent(new ComponentName(list, TrackEActivity.class));
        activity = Robolectric.buildActivity(TrackEActivity.class, intent).setup().get();
        idle(1000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRecord() {
        TentacleRecordButton record = activity.findViewById(R.id.track_e_v3_record_button);
        // A down event on the inner toggle starts the change. transitioning must be true at once,
        // before idle(1000) lets the device answer and the button settle.
        record.toggleButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(record.transitioning);
        idle(1000);
    }

    @Test
    public void showsTheConnectedDeviceAndRecordsAndStops() {
        // battery 40 shows as "40 %". charging shows the charging icon. greenMode colours the name
        // tentacleGreen.
        track.battery = 40;
        track.charging = track.greenMode = true;
        open();
        assertEquals("Track A", text(R.id.track_e_v3_name_text));
        assertEquals(activity.getColor(R.color.tentacleGreen), ((TextView) activity.findViewById(R.id.track_e_v3_name_text)).getCurrentTextColor());
        assertEquals("40 %", text(R.id.track_e_v3_battery_text));
        assertEquals(R.drawable.charging, resId(R.id.track_e_v3_charging_icon));
        assertEquals(R.drawable.icon_audio_configuration_24_bit_on, resId(R.id.sync_e_upper_icon));
        assertEquals("Ready", text(R.id.track_e_v3_status_text));
        assertEquals(View.GONE, activity.findViewById(R.id.track_e_v3_loading_progress).getVisibility());
        // The icon opens the icon chooser; the chosen one goes to the device and shows.
        ImageView icon = activity.findViewById(R.id.sync_e_primary_icon);
        icon.performClick();
        idle(300);
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.device_icon_grid_view);
        // Grid position 5 sends icon 5. The primary icon then shows modelIcon for
        // DeviceModel.values()[5].
        icons.performItemClick(icons.getChildAt(5), 5, 5);
        idle(500);
        assertEquals(5, track.icon);
        assertEquals(app.keys.TentacleDevice.modelIcon(app.keys.DeviceModel.values()[5]), shadowOf(icon.getDrawable()).getCreatedFromResId());
        tapRecord();
        assertEquals(StandInTentacle.TRACK_E_RECORDING, track.state);
        assertEquals("Recording", text(R.id.track_e_v3_status_text));
        TentacleRecordButton record = activity.findViewById(R.id.track_e_v3_record_button);
        // Once the device answers, the button is recording and no longer transitioning.
        assertTrue(record.recording && !record.transitioning);
        tapRecord();
        assertEquals(StandInTentacle.TRACK_E_IDLE, track.state);
        assertEquals("Ready", text(R.id.track_e_v3_status_text));
        assertFalse(record.recording);
        // One start and stop cycle gives exactly one recording on the device.
        assertEquals(1, track.recordings);
    }

    @Test
    public void monitorToggleOpensTheAudioLinkButNotWhileRecording() throws Exception {
        open();
        TentacleToggleImageButton monitor = activity.findViewById(R.id.sync_e_primary_label);
        // The first click starts the monitor link and the second stops it. until polls, because
        // the link does not start or stop within the click.
        monitor.performClick();
        until(() -> activity.viewModel.monitor.isRunning() && monitor.isChecked());
        monitor.performClick();
        until(() -> !activity.viewModel.monitor.isRunning());
        assertFalse(monitor.isChecked());
        // Recording: refused with a dialog, the toggle stays off.
        tapRecord();
        // While recording, the click is refused. The toggle stays unchecked, the monitor stays
        // off, and the recording message dialog opens.
        monitor.performClick();
        idle(500);
        assertFalse(monitor.isChecked());
        assertFalse(activity.viewModel.monitor.isRunning());
        assertEquals(activity.getString(R.string.track_e_v3_recording_message), message());
        // Firmware older than 1.0.4: not supported.
        track.firmware = "1.0.3";
        // This tap ends the recording started above. The refusal that follows must then come from
        // the firmware "1.0.3", not from recording. Pausing and resuming the view model comes
        // before the toggle is tried again.
        tapRecord();
        activity.viewModel.onPause(activity);
        activity.viewModel.onResume(activity);
        idle(1000);
        monitor.performClick();
        idle(500);
        assertFalse(monitor.isChecked());
        assertEquals(activity.getString(R.string.track_e_v3_unsupported_message), message());
    }

    @Test
    public void playsBackTheRecordingFasterAndStops() {
        open();
        tapRecord();
        tapRecord();
        // After a record and stop, setRecordingActive(true) starts playback: track.state becomes 5
        // and the status text begins with "Playback".
        activity.viewModel.setRecordingActive(true);
        idle(500);
        assertEquals(5, track.state);
        assertEquals("Playback", text(R.id.track_e_v3_status_text).substring(0, 8));
        // stepMediaSpeed with 0 moves playbackSpeed on to 2. setRecordingActive(false) then ends
        // playback and the status returns to "Ready".
        activity.viewModel.stepMediaSpeed((byte) 0);
        idle(500);
        assertEquals(2, track.playbackSpeed);
        activity.viewModel.setRecordingActive(false);
        idle(500);
        assertEquals("Ready", text(R.id.track_e_v3_status_text));
    }

    @Test
    public void proximityStartsMonitoringWhenAutoStartIsOn() throws Exception {
        // Autostart must be on and the proximity sensor registered before open(), so the screen
        // finds and uses the sensor as it starts.
        Prefs.putBoolean(Prefs.KEY_MONITORING_AUTOSTART, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        open();
        assertEquals(Boolean.TRUE, activity.viewModel.isSensorActive.getValue());
        // A reading of 1 starts monitoring through the earpiece. The toggle is disabled while held
        // there. A reading of 9 ends monitoring and enables the toggle again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{1f}).build());
        TentacleToggleImageButton monitor = activity.findViewById(R.id.sync_e_primary_label);
        assertEquals(R.drawable.icon_monitoring_earpiece, resId(R.id.sync_e_primary_label));
        until(() -> activity.viewModel.monitor.isRunning() && monitor.isChecked());
        assertFalse(monitor.isEnabled()); // held to the ear: the screen takes no touches
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{9f}).build());
        until(() -> !activity.viewModel.monitor.isRunning() && monitor.isEnabled());
    }

    private int resId(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void leavesWithoutAnAddress() {
        StandInAir.bringUp();
        // No intent extras and so no address. The full lifecycle from setup to destroy must run
        // through without throwing.
        Robolectric.buildActivity(TrackEActivity.class).setup().pause().stop().destroy();
    }

    /**
     * Text of the latest dialog's message view. It is only valid right after the screen opened a
     * dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
