/*
 * Robolectric tests that drive TrackEActivity the way a user would and check both sides of the
 * link. Each test first sets fields on `track`, such as its state, levels, firmware or link speed.
 * It then calls open(), which taps the device's row, builds the activity from the intent that tap
 * started, and idles so the first reports arrive. The helpers below find views by id, click
 * MultiButton children, end a seek-bar drag and look up shown dialogs by their message. Assertions
 * compare what reached `track` with what the screen shows in reply. The class-level Config
 * installs StandInAir.Radio as a Robolectric shadow for every test here.
 */
package com.garvaren.android.setup.activity;

import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.tapFirstRow;
import static com.garvaren.android.setup.activity.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.view.View;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.LevelMeterView;
import com.garvaren.android.setup.view.MultiButton;
import com.garvaren.android.setup.view.ToggleImageButton;
import com.garvaren.android.setup.view.WaveformView;
import com.garvaren.android.setup.viewmodel.TrackEActivityViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.keys.DeviceModel;
import app.keys.TentacleDevice;
import core.DeviceDatabase;
import standin.StandInAir;
import standin.StandInTentacle;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAir.Radio.class)
public class TrackEActivityTest {
    /**
     * JUnit makes a new instance of the test class for each test method, so every test starts with
     * its own `track`. Fields set on it before open() are what the screen reads first, and fields
     * changed after open() are seen on later idles.
     */
    private final StandInTentacle track = new StandInTentacle(StandInTentacle.TRACK_E, "Track A", "C0:FF:EE:00:00:02");
    /**
     * Kept after open() so a test can build a second TrackEActivity from the same launch intent,
     * as the SD card test does.
     */
    private Intent intent;
    /**
     * Kept so a test can step this activity's lifecycle, for example pausing, stopping and
     * resuming it to make the screen reach the device again.
     */
    private ActivityController<TrackEActivity> screen;
    private TrackEActivity activity;

    /** Taps the Track E in the V2 device list and opens the screen that tap starts. */
    private void open() {
        // The tap must start an activity, because the next started intent is taken from the shadow
        // of what tapFirstRow returns. setup() then runs the whole creation lifecycle up to a
        // resumed, visible activity.
        intent = shadowOf(tapFirstRow(track)).getNextStartedActivity();
        screen = Robolectric.buildActivity(TrackEActivity.class, intent).setup();
        activity = screen.get();
        // Without this idle the screen's connection and first device reports would not have landed
        // before the first assertion.
        idle(1000);
    }

    /**
     * The cast is unchecked, so the caller's target type picks T. A view of the wrong class fails
     * with ClassCastException where the result is assigned, not inside this method.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id that Robolectric recorded when the drawable was loaded, so
     * tests can compare it with R.drawable constants.
     */
    private int picture(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Children of a MultiButton are counted from 0. The click runs through the button's own
     * listener, and the idle after it lets the resulting write reach `track`.
     */
    private void press(int multiButton, int index) {
        ((MultiButton) view(multiButton)).getChildAt(index).performClick();
        idle(500);
    }

    private void slide(int id, int percent) {
        SeekBar bar = view(id);
        bar.setProgress(percent);
        // setProgress does not call onStopTrackingTouch, so the helper calls it by hand. Any value
        // the screen sends when a drag ends is sent only through this call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(500);
    }

    /**
     * Looks at every dialog Robolectric recorded as shown and returns the first one still showing
     * whose message view text equals `message` exactly. Dialogs without an android.R.id.message
     * view are skipped. Returns null when nothing matches, and the cast assumes any match is an
     * AlertDialog.
     */
    private static AlertDialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * The asserting form of shown(), for tests that go on to press a button on the dialog.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = shown(message);
        assertTrue("no dialog: " + message, dialog != null);
        return dialog;
    }

    /**
     * Reads pcm as 16-bit little-endian signed samples and counts the adjacent pairs whose signs
     * differ. The loop starts at the second sample so there is always a previous one to compare
     * with. An odd trailing byte is ignored because of the `i + 1 < pcm.length` check.
     */
    private static int zeroCrossings(byte[] pcm) {
        int crossings = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign through the shift.
            // For example, bytes 00 01 give 256 and bytes 00 FF give -256, so this pair adds one
            // crossing.
            crossings += ((pcm[i] & 0xFF | pcm[i + 1] << 8) < 0) != ((pcm[i - 2] & 0xFF | pcm[i - 1] << 8) < 0) ? 1 : 0;
        }
        return crossings;
    }

    /**
     * Opening with icon 12, battery 40 and audio level -12 must show each of these in the header,
     * and the waveform must follow a later level.
     */
    @Test
    public void openShowsNameIconBatteryTimecodeStateAndLevels() {
        track.icon = 12;
        track.battery = 40;
        track.audioLevel = -12;
        // Set before open() so the first report already carries this timecode.
        track.setTimecode(1, 2, 3, 0);
        open();
        assertEquals("Track A", text(R.id.deviceNameText));
        // The timecode keeps running through the idle after open(), so 01:02:03 is expected to
        // read as second 04 or 05. The frame field may be any two digits.
        assertTrue(text(R.id.statusText).matches("TC 01:02:0[45]:\\d\\d"));
        assertEquals("Ready", text(R.id.stateText));
        assertEquals("40%", text(R.id.percentText));
        assertEquals(R.drawable.battery_40, picture(R.id.levelIcon));
        // Icon 12 is used as an index into DeviceModel.values(), and modelIcon gives the drawable
        // that model is expected to show.
        assertEquals(TentacleDevice.modelIcon(DeviceModel.values()[12]), picture(R.id.deviceIcon));
        assertEquals(-12f, ((LevelMeterView) view(R.id.levelMeter)).getLevel(), 0);
        WaveformView waveform = view(R.id.waveform);
        // The waveform is drawn once on a 300 x 100 bitmap before the level changes, then
        // getLastLevel must follow the new value after the idle.
        waveform.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
        track.audioLevel = -30;
        idle(300);
        assertEquals(-30f, waveform.getLastLevel(), 0);
        // Unlocked: the unlocked view alone; back on the screen, locked while the device doesn't
        // answer: the locked view alone.
        assertEquals(View.GONE, view(R.id.lockedView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.unlockedView).getVisibility());
        track.connectable = false;
        // Controllers must step through the lifecycle in order, so the screen is paused and
        // stopped before start and resume make it try the device again.
        screen.pause().stop().start().resume();
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.lockedView).getVisibility());
        assertEquals(View.GONE, view(R.id.unlockedView).getVisibility());
    }

    /**
     * Covers a full record, stop, play, pause, seek and reverse cycle on a device that reports
     * float audio.
     */
    @Test
    public void recordStopPlayPauseAndSeek() {
        track.floatAudio = true;
        open();
        assertEquals(R.drawable.icon_audio_configuration_float_on, picture(R.id.formatIcon));
        view(R.id.recordButton).performClick();
        // About 3.5 seconds of recording is expected to show as 00:00:03 on the timer.
        idle(3500);
        assertEquals(StandInTentacle.TRACK_E_RECORDING, track.state);
        assertEquals("Recording", text(R.id.stateText));
        assertEquals(activity.getColor(R.color.recordRed), ((TextView) view(R.id.stateText)).getCurrentTextColor());
        assertEquals("00:00:03", text(R.id.recordingTime));
        view(R.id.recordButton).performClick();
        idle(1000);
        assertEquals(StandInTentacle.TRACK_E_IDLE, track.state);
        // The first recording's file name is expected to be the device name, "_1" and ".wav",
        // shown on both the record and the play tab.
        assertEquals("Track A_1.wav", text(R.id.recordingFilename));
        assertEquals("Track A_1.wav", text(R.id.playbackFilename));

        view(R.id.playButton).performClick();
        idle(1000);
        // The state is compared as the raw number 5, since StandInTentacle has no named constant
        // for it here.
        assertEquals(5, track.state);
        assertFalse(((LevelMeterView) view(R.id.levelMeter)).isEnabled());
        int position = ((SeekBar) view(R.id.playbackPosition)).getProgress();
        assertTrue(position > 20 && position < 40);
        view(R.id.pauseButton).performClick();
        idle(1000);
        assertEquals(0, track.playbackSpeed);
        // Seeking works while paused: the bar keeps the 50 it was given after the stop-touch
        // callback runs.
        slide(R.id.playbackPosition, 50);
        assertEquals(50, ((SeekBar) view(R.id.playbackPosition)).getProgress());
        view(R.id.pauseButton).performClick();
        idle(500);
        assertEquals(1, track.playbackSpeed);
        // The play tab holds the header meter at its minimum.
        ((com.google.android.material.tabs.TabLayout) view(R.id.tabLayout)).getTabAt(1).select();
        idle(300);
        assertEquals(-80f, ((LevelMeterView) view(R.id.levelMeter)).getLevel(), 0);
        // The mode box plays backwards; leaving the tab leaves playback (and the mode).
        view(R.id.playbackMode).performClick();
        idle(500);
        assertEquals(1, track.playbackDirection);
        ((com.google.android.material.tabs.TabLayout) view(R.id.tabLayout)).getTabAt(0).select();
        idle(500);
        assertEquals(StandInTentacle.TRACK_E_IDLE, track.state);
        assertFalse(((CheckBox) view(R.id.playbackMode)).isChecked());
    }

    /**
     * Each control is moved or pressed, then the test checks the value `track` received and, where
     * the screen reports it, the text shown in reply.
     */
    @Test
    public void settingsReachTheDeviceAndShowItsReply() throws Exception {
        open();
        // The gain bar at 75 percent must write 30 dB. Later, the reset must bring the label back
        // to 20 dB.
        slide(R.id.gainSeekBar, 75);
        assertEquals(30f, track.gainDb, 0);
        assertEquals("Recording gain: 30.0 dB", text(R.id.gainText));
        // The headphone bar at 25 percent gives -30 dB, matching percentToDb(25) in the last test.
        slide(R.id.headphoneSeekBar, 25);
        assertEquals(-30f, track.headphoneDb, 0);
        assertEquals("Headphone volume: -30.0 dB", text(R.id.headphoneText));
        // The LED limit is expected to map 0..100 percent onto 25..255. For example, 50 percent
        // gives 25 + 0.5 × 230 = 140.
        slide(R.id.ledSeekBar, 50);
        assertEquals(140, track.ledLimit);
        press(R.id.inputModeButtons, 1);
        assertEquals(1, track.inputMode);
        assertTrue(((MultiButton) view(R.id.inputModeButtons)).getChildAt(1).isActivated());
        // A pre-amp level other than low is a legacy state: the view model sets it back to low.
        press(R.id.preAmpButtons, 2);
        assertEquals(0, track.preAmpLevel);
        press(R.id.sensitivityButtons, 1);
        assertEquals(1, track.sensitivity);
        press(R.id.outputRouteButtons, 1);
        assertEquals(1, track.outputRoute);
        press(R.id.userSwitchButtons, 3);
        assertEquals(3, track.userSwitch);
        press(R.id.lowCutButtons, 1);
        assertTrue(track.lowCut);
        assertEquals(R.drawable.icon_low_cut_on, picture(R.id.lowCutIcon));
        press(R.id.limiterButtons, 1);
        assertTrue(track.limiterEnabled);
        assertEquals(R.drawable.icon_limiter_on, picture(R.id.limiterIcon));

        ((TextView) view(R.id.nameEdit)).setText("Track E with a long name");
        view(R.id.renameButton).performClick();
        idle(500);
        // A 12-byte limit is expected: "Track E with" is exactly 12 characters of one byte each.
        assertEquals("Track E with", track.name);
        assertEquals("Track E with", text(R.id.deviceNameText));
        // The icon chosen is written as the device's icon, not as its pre-amp.
        view(R.id.deviceIcon).performClick();
        idle(300);
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.device_icon_grid_view);
        // Clicks the sixth grid item, passing position 5 and id 5, so the icon written must be 5.
        icons.performItemClick(icons.getChildAt(5), 5, 5);
        idle(500);
        assertEquals(5, track.icon);
        // The icon write must not change the limiter or pre-amp settings on the device.
        assertFalse(track.limiterEnabled && track.preAmpLevel != 0);
        assertEquals(TentacleDevice.modelIcon(DeviceModel.values()[5]), picture(R.id.deviceIcon));

        // Reset must bring gain, LED limit and low cut back to their starting values on both the
        // screen and the device.
        view(R.id.resetButton).performClick();
        idle(500);
        assertEquals("Recording gain: 20.0 dB", text(R.id.gainText));
        assertEquals(255, track.ledLimit);
        assertFalse(track.lowCut);

        // A monitoring warning leaves the audio-engine reset dialog in place.
        track.linkKbit = 8;
        view(R.id.monitorButton).performClick();
        String tooSlow = activity.getString(R.string.track_e_activity_monitoring_warning_dialog_bandwidth_too_small_message);
        // until() keeps running pending work until the condition holds, since monitoring runs off
        // the main thread.
        until(() -> shown(tooSlow) != null);
        dialog(tooSlow).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Set only after the warning is dismissed, so the reset dialog appears once no other
        // dialog is in the way.
        track.audioEngineStatus[1] = 3;
        idle(500);
        // The dialog is expected to list the audio-engine status bytes in two-digit hex, with byte
        // 1 shown as 03.
        AlertDialog reset = dialog("Error codes: 00 03 00 00 00 00");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The positive button must clear the status byte on the device.
        assertEquals(0, track.audioEngineStatus[1]);
    }

    @Test
    public void monitoringPlaysTheDevicesToneAtANegotiatedBitrate() throws Exception {
        // Copy-on-write lists are used because the AudioTrack listener may add to them from
        // another thread while until() reads them.
        List<Integer> usages = new CopyOnWriteArrayList<>();
        List<byte[]> pcm = new CopyOnWriteArrayList<>();
        // Records the usage of every AudioTrack that writes data, and every buffer written, so the
        // tone and its routing can be checked.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            usages.add(audioTrack.getAudioAttributes().getUsage());
            pcm.add(data);
        });
        open();
        ToggleImageButton monitor = view(R.id.monitorButton);
        monitor.performClick();
        // The stream starts at 16 kbit/s and climbs by 8 each second within the link's 96.
        until(() -> text(R.id.bitrateText).equals("40 kBit/s"));
        assertTrue(monitor.isChecked());
        // 20 ms of a 1 kHz tone cross zero about 40 times.
        int crossings = zeroCrossings(pcm.get(pcm.size() - 1));
        assertTrue(crossings >= 38 && crossings <= 42);
        assertEquals(AudioAttributes.USAGE_MEDIA, (int) usages.get(0));
        // The link slows: one frame is lost (flash) and the stream drops to what the link carries.
        track.linkKbit = 24;
        until(() -> view(R.id.flashView).getVisibility() == View.VISIBLE && text(R.id.bitrateText).equals("24 kBit/s"));
        // Off: the bitrate reached is where the next monitoring starts; a long press picks the earpiece.
        monitor.performClick();
        until(() -> !monitor.isChecked());
        // The bitrate last reached, 24, must be stored as the start bitrate for the next
        // monitoring.
        assertEquals(24, Prefs.getInt(Prefs.KEY_MONITORING_START_BITRATE, 0));
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(monitor.performLongClick());
        assertEquals("Monitoring on the earpiece", ShadowToast.getTextOfLatestToast());
        track.linkKbit = 96;
        usages.clear();
        monitor.performClick();
        until(() -> monitor.isChecked() && !usages.isEmpty());
        // Earpiece monitoring must play with voice-communication usage, where the first run used
        // media usage.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, (int) usages.get(0));
        // Too slow for the lowest bitrate: a warning, and monitoring is off.
        track.linkKbit = 8;
        String tooSlow = activity.getString(R.string.track_e_activity_monitoring_warning_dialog_bandwidth_too_small_message);
        until(() -> shown(tooSlow) != null);
        // The warning must also turn monitoring off, not only report the problem.
        assertFalse(monitor.isChecked());
    }

    @Test
    public void proximityStartsAndStopsMonitoringWhenAutoStartIsOn() throws Exception {
        // Set before open() so the screen reads auto-start on creation.
        Prefs.putBoolean(Prefs.KEY_MONITORING_AUTOSTART, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity sensor is added before open(), so the screen can find it when it starts.
        shadowOf(sensors).addSensor(proximity);
        open();
        ToggleImageButton monitor = view(R.id.monitorButton);
        // With auto-start on and a proximity sensor present, the monitor button is expected to
        // show the earpiece icon.
        assertEquals(R.drawable.icon_monitoring_earpiece, shadowOf(monitor.getDrawable()).getCreatedFromResId());
        monitor.performClick();
        idle(300);
        // In earpiece mode a tap only explains that monitoring follows the proximity sensor, so
        // monitoring stays off.
        dialog(activity.getString(R.string.track_e_activity_monitoring_earpiece_mode_click_message));
        assertFalse(monitor.isChecked());
        // Near: monitoring starts and the screen is locked against the ear; away: it stops.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{1f}).build());
        until(monitor::isChecked);
        // A disabled device icon is how the test sees that the screen is locked against the ear.
        assertFalse(view(R.id.deviceIcon).isEnabled());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        until(() -> !monitor.isChecked());
        assertTrue(view(R.id.deviceIcon).isEnabled());
    }

    /**
     * The screen opens on an SD card in legacy format and on firmware 1.0.3, which is older than
     * 1.1.0, so both dialogs must appear.
     */
    @Test
    public void sdCardFirmwareAndSessionDialogsAndDisconnectClosingTheScreen() {
        track.sdLegacyFormat = true;
        track.firmware = "1.0.3";
        open();
        assertEquals("SD card needs setting up", text(R.id.stateText));
        dialog(activity.getString(R.string.track_e_activity_sd_card_formatted_with_legacy_firmware_message))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must reformat the card, clearing the flag on the device and
        // returning the state to Ready.
        idle(500);
        assertFalse(track.sdLegacyFormat);
        assertEquals("Ready", text(R.id.stateText));
        // Pressing the negative button is what the reopened screen later relies on: the "This
        // device runs" message must not come back.
        dialog(activity.getString(R.string.device_activity_firmware_update_message, "1.0.3", "1.1.0")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        view(R.id.monitorButton).performClick();
        idle(300);
        // Monitoring must also be refused on this firmware, and the button must stay unchecked.
        dialog(activity.getString(R.string.track_e_activity_monitoring_firmware_too_old_message));
        assertFalse(((ToggleImageButton) view(R.id.monitorButton)).isChecked());

        // Going back must finish with RESULT_CANCELED and still return the device's name in the
        // result intent.
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Track A", shadowOf(activity).getResultIntent().getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME"));

        // Opened again, "do not show again" holds; a device that no longer knows the phone is removed.
        ShadowDialog.reset();
        // An unpaired device is expected to fail connection verification, so the screen shows that
        // error.
        track.paired = false;
        // Built from the same intent as the first screen, so it opens for the same device.
        activity = Robolectric.buildActivity(TrackEActivity.class, intent).setup().get();
        idle(1000);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            assertFalse(message != null && message.getText().toString().startsWith("This device runs"));
        }
        dialog(activity.getString(R.string.sync_e_activity_verify_connection_error_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        // Confirming the error must remove the device's entry from DeviceDatabase and close the
        // screen.
        assertNull(DeviceDatabase.getInstance().getEntry(track.address));
        assertTrue(activity.isFinishing());
    }

    /** What the view draws on a canvas of 300 x 40 pixels. */
    private static ShadowCanvas drawn(View view) {
        // ShadowCanvas records each draw call, so tests can read rectangle paint colours and text
        // positions instead of pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void levelMeterShowsALevelWithItsFormatAndStopsBlinkingWithTheScreen() {
        // A local controller is used, hiding the field, because this test destroys the screen
        // itself.
        ActivityController<TrackEActivity> screen = Robolectric.buildActivity(TrackEActivity.class,
                shadowOf(tapFirstRow(track)).getNextStartedActivity()).setup();
        activity = screen.get();
        idle(1000);
        LevelMeterView meter = view(R.id.levelMeter);
        // A level sent with its format and the enabled state: the level on the new scale, lit.
        meter.setData(new LevelMeterView.LevelData(-12f, 0, null, null, true));
        assertEquals(-12f, meter.getLevel(), 0);
        // The first rectangle is expected to be opaque green when the meter is enabled with a
        // level.
        assertEquals(0xff00ff00, drawn(meter).getDrawnRect(0).paint.getColor());
        // A meter made in code takes a level; a reversed one has its maximum's label at the left.
        LevelMeterView coded = new LevelMeterView(activity, null);
        coded.setLevel(-30f);
        assertEquals(0xff00ff00, drawn(coded).getDrawnRect(0).paint.getColor());
        LevelMeterView reversed = new LevelMeterView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.meterReversed, "true").build());
        // With a 300-pixel-wide canvas, an x below 150 puts the first label in the left half.
        assertTrue(drawn(reversed).getDrawnTextEvent(0).x < 150);
        // Clipping blinks while the screen is open, not after it is closed.
        meter.setData(new LevelMeterView.LevelData(null, null, true, null, null));
        idle(300);
        // Destroying the screen must stop the blinking. The colour is then read twice, 100 apart,
        // and must not change.
        screen.pause().stop().destroy();
        idle(300);
        int shown = drawn(meter).getDrawnRect(0).paint.getColor();
        idle(100);
        assertEquals(shown, drawn(meter).getDrawnRect(0).paint.getColor());
    }

    @Test
    public void aTappedSettingsButtonIsTheRowsActivatedOne() {
        open();
        press(R.id.userSwitchButtons, 3);
        // The row's activated button must follow the tap, not just the value sent to the device.
        assertEquals(3, ((MultiButton) view(R.id.userSwitchButtons)).getActivatedButton());
    }

    /**
     * The static conversions are checked first without a screen, then the rest through the view
     * model the open screen uses.
     */
    @Test
    public void statusByteRulesConversionsAndNameTruncation() {
        assertEquals(-30f, TrackEActivityViewModel.percentToDb(25), 0);
        // dbToPercent(-10) giving 75 and percentToDb(25) giving -30 are the expected values for
        // these two functions.
        assertEquals(75f, TrackEActivityViewModel.dbToPercent(-10), 0);
        open();
        // ViewModelProvider returns the instance already held for this activity, so calls here
        // reach the same state the screen observes.
        TrackEActivityViewModel viewModel = new ViewModelProvider(activity).get(TrackEActivityViewModel.class);
        assertEquals("Track E with", viewModel.truncateDeviceName("Track E with a long name"));
        // The same 12-byte limit in UTF-8, cut on whole characters: "Track" is 5 bytes plus three
        // two-byte é is 11 bytes, and a fourth é would make 13.
        assertEquals("Trackééé", viewModel.truncateDeviceName("Trackéééééé"));
        // Each emoji is a surrogate pair of 4 bytes in UTF-8. "Mic" plus two emoji is 11 bytes,
        // and a third would make 15, so a whole emoji is dropped rather than half of one.
        assertEquals("Mic\uD83C\uDFA4\uD83C\uDFA4", viewModel.truncateDeviceName("Mic\uD83C\uDFA4\uD83C\uDFA4\uD83C\uDFA4"));
        // 0 percent gives the lowest limit the device takes, 25, and 100 percent gives 255.
        viewModel.setLedBrightnessLimit(0);
        idle(300);
        assertEquals(25, track.ledLimit);
        viewModel.setLedBrightnessLimit(100);
        idle(300);
        assertEquals(255, track.ledLimit);

        // Status bytes fed by hand (the device's reports off): recording, playback, auto record, reads.
        track.reporting = false;
        track.recordings = 1;
        track.mediaIndex = 7;
        idle(300);
        // A one-element array lets the lambda count calls, since captured locals must be
        // effectively final.
        int[] details = {0};
        viewModel.getSdCardStatus().observeForever(info -> details[0]++);
        viewModel.onDeviceStatusByte((byte) 4);
        assertTrue(viewModel.getRecordingState().getValue());
        viewModel.onDeviceStatusByte((byte) 5);
        assertFalse(viewModel.getRecordingState().getValue());
        assertEquals(0, viewModel.getPlaybackState().getValue().getState());
        // The second 5 in a row must switch playback on, after the first only ended the recording.
        viewModel.onDeviceStatusByte((byte) 5);
        assertEquals(1, viewModel.getPlaybackState().getValue().getState());
        viewModel.onDeviceStatusByte((byte) 9);
        assertEquals(0, viewModel.getPlaybackState().getValue().getState());
        viewModel.onDeviceStatusByte((byte) 8);
        assertTrue(viewModel.getAutoRecordFlag().getValue());
        viewModel.onDeviceStatusByte((byte) 3);
        idle(300);
        // Status 3 must make the screen read the current media index, 7, into the recording file
        // name.
        assertEquals("Track A_7.wav", text(R.id.recordingFilename));
        for (int status : new int[]{0x91, 0x91, 0x85}) {
            viewModel.onDeviceStatusByte((byte) status);
        }
        idle(500);
        // Entering 0x91 reads the details by both rules (any change to 0x80 and up, and 0x91
        // itself); the repeat reads nothing; 0x85 reads them again.
        assertEquals(3, details[0]);
    }
}
