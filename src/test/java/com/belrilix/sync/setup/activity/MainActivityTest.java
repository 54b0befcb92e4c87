/*
 * Robolectric tests that drive MainActivity the way a user reaches it. The list activity is built,
 * its first row tapped, and the started intent opens the device screen against StandInBleTentacle
 * devices. Each test clicks views, answers dialogs and idles the main looper. It then checks the
 * device's fields, which show what was written, and the screen's text and highlighting. Statics
 * are reset first, and steps timed by SyncTimer wait on the real clock through await.
 */
package com.belrilix.sync.setup.activity;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.keys.FreshStatics;
import app.keys.KeyHolder;
import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.fragment.BluetoothTentaclesListFragment;
import timecode.sync.DeviceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInBleTentacle;

/** MainActivity's jobs, opened from the list screen, against stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that masterSync can restart the list after the device screen closes.
     */
    private ActivityController<BluetoothTentaclesActivity> list;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void freshBluetooth() throws Exception {
        // The list fragment's statics are reset too, so devices from an earlier test are not
        // listed.
        FreshStatics.reset(BluetoothTentaclesListFragment.class);
        ((ShadowBluetoothAdapter) Shadow.extract(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter())).setEnabled(true);
    }

    private StandInBleTentacle device(String name, String address) {
        // Paired now, at 10:00:00:00 and powered on, so it shows as a known device in the list.
        StandInBleTentacle device = new StandInBleTentacle(app, name, address).pairedEarlier(System.currentTimeMillis());
        device.setTimecode(10, 0, 0, 0);
        return device.powerOn();
    }

    /** Taps the first row of the list screen; returns the intent it starts. */
    private Intent tapFirstDevice() {
        list = Robolectric.buildActivity(BluetoothTentaclesActivity.class).setup();
        // Gives the scan time to fill the list before its first row is read; an empty list makes
        // row null.
        idle(1000);
        View row = ((ListView) list.get().findViewById(android.R.id.list)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 100 ms later at (5, 5) inside the row make a tap through the touch path
        // rather than performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        // Paused and stopped as the list would be when the next screen opens; masterSync resumes
        // it later.
        list.pause().stop();
        // The intent the tap started, taken from the shadow without launching it.
        return shadowOf(list.get()).getNextStartedActivity();
    }

    private MainActivity start(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // One second lets the screen connect and take in the device's replies.
        idle(1000);
        return main = screen.get();
    }

    private MainActivity open() {
        return start(tapFirstDevice());
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(300);
    }

    private boolean highlighted(int id) {
        // A view whose background isn't a ColorDrawable throws ClassCastException rather than
        // returning false.
        return ((ColorDrawable) view(id).getBackground()).getColor() == main.getColor(R.color.tentacleOrange);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(300);
    }

    /** Idles the main looper until the condition holds (for SyncTimer, which waits on the real clock). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 20 ms real sleep plus 20 ms of looper time, about 3 s of wall
        // clock; the assertion then fails the test if the condition still does not hold.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth first with the root checked first, and the first match wins; a null text matches
        // any view of the type.
        if (type.isInstance(root) && (text == null || text.equals(text(root)))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void assertClosedWith(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // isFinishing shows that the screen closed itself after the toast.
        assertTrue(main.isFinishing());
    }

    @Test
    public void openShowsTheDeviceReplies() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        device.apTime = 8;
        // The intent is taken while the device still has its old name, battery and icon.
        Intent intent = tapFirstDevice();
        // Changed on the device after the list saw it: the screen must show the device's replies.
        device.name = "Cam A";
        device.battery = 57;
        device.icon = 9;
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The connecting toast and the placeholder text use the name the list knew, before any
        // reply.
        assertEquals("Connecting to Tentacle A", ShadowToast.getTextOfLatestToast());
        assertEquals("Connecting", text(view(R.id.timeCodeText)));
        idle(1000);
        assertEquals("Cam A", text(view(R.id.deviceNameEditText)));
        // Icon 9 from the reply picks the drawable checked here.
        assertEquals(R.drawable.device_icon_arri_alexa,
                shadowOf(((ImageView) view(R.id.mainActivityDeviceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("57%", text(view(R.id.voltageText)));
        // Only the prefix is checked, since the timecode runs on from 10:00:00:00 during the idle.
        assertTrue(text(view(R.id.timeCodeText)).startsWith("10:00:0"));
        assertTrue(highlighted(R.id.frameRate25_00FPS));
        assertTrue(highlighted(R.id.eightHoursAPTimeButton));
        // Exactly one of the two volume buttons is highlighted.
        assertTrue(highlighted(R.id.outputVolumeMicButton) && !highlighted(R.id.outputVolumeLineButton));
        assertFalse(((CompoundButton) view(R.id.autoMicSwitch)).isChecked());
        assertTrue(((CompoundButton) view(R.id.userBitsPresetSwitch)).isChecked());
        // Firmware and hardware revisions, the serial as the address without colons, then the
        // app's version and build.
        assertEquals(" FW Rev.: 02.01 HW Rev.: 1.2\r\n Serial Number: D00B1E00000A\r\nApp Version 1.0 (1)",
                text(view(R.id.appVersionAndBuildNumberText)));
        // apTime is still 8, so opening the screen did not write the setting.
        assertEquals(8, device.apTime);
    }

    @Test
    public void frameRateButtonsSendTheirRateAndAskWhileTimecodeRuns() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        int[] buttons = {R.id.frameRate23_98FPS, R.id.frameRate24_00FPS, R.id.frameRate25_00FPS,
                R.id.frameRate29_97FPS, R.id.frameRate29_97FPS_DF, R.id.frameRate30_00FPS};
        // Each row is the {fps, ntsc, drop frame} the device must hold after the matching button;
        // for example, 29.97 DF gives {30, 1, 1}.
        int[][] rates = {{24, 1, 0}, {24, 0, 0}, {25, 0, 0}, {30, 1, 0}, {30, 1, 1}, {30, 0, 0}};
        for (int i = 0; i < buttons.length; i++) {
            // The device starts generating timecode before the last change; its status reply says so.
            device.greenMode = i == buttons.length - 1;
            click(buttons[i]);
            assertArrayEquals(rates[i], new int[]{device.fps, device.ntsc ? 1 : 0, device.dropFrame ? 1 : 0});
            assertTrue(highlighted(buttons[i]));
        }
        // The device now generates timecode, so a change waits behind "Are you sure?" and fps
        // stays 30 until the positive button is pressed.
        click(R.id.frameRate25_00FPS);
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        assertEquals(30, device.fps);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(25, device.fps);
        assertTrue(highlighted(R.id.frameRate25_00FPS));
    }

    @Test
    public void powerOffTimeVolumeAndAutoMic() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        click(R.id.twoHoursAPTimeButton);
        // Each power-off button sends its hours, here 2 and then 12.
        assertEquals(2, device.apTime);
        assertTrue(highlighted(R.id.twoHoursAPTimeButton) && !highlighted(R.id.fourHoursAPTimeButton));
        click(R.id.twelveHoursAPTimeButton);
        assertEquals(12, device.apTime);
        click(R.id.outputVolumeLineButton);
        // Line output sets the device volume to 0xFF.
        assertEquals(0xFF, device.volume);
        assertTrue(highlighted(R.id.outputVolumeLineButton));
        click(R.id.autoMicSwitch);
        assertEquals(1, device.autoMic);
        // Auto mic on disables the mic volume button; turning it off enables the button again.
        assertFalse(view(R.id.outputVolumeMicButton).isEnabled());
        click(R.id.autoMicSwitch);
        assertEquals(0, device.autoMic);
        assertTrue(view(R.id.outputVolumeMicButton).isEnabled());
    }

    @Test
    public void autoMicOnOldFirmwareAsksForARestartAndKeepsTheSwitch() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        // With firmware 02.00, the auto-mic change needs a restart dialog first.
        device.firmware = "02.00";
        open();
        click(R.id.autoMicSwitch);
        assertEquals("Restart Required", shadowOf(dialog()).getTitle().toString());
        // Cancelling sends nothing and leaves the switch off.
        dialog().cancel();
        idle(300);
        assertFalse(((CompoundButton) view(R.id.autoMicSwitch)).isChecked());
        click(R.id.autoMicSwitch);
        // Before the dialog is answered, the device still holds 0.
        assertEquals(0, device.autoMic);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, device.autoMic);
        assertTrue(((CompoundButton) view(R.id.autoMicSwitch)).isChecked());
        // The device has to restart: the link is dropped once it confirmed the setting.
        assertClosedWith("Disconnected from Tentacle A");
    }

    @Test
    public void renameTrimsToSixteenBytesByCodePoint() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        EditText name = view(R.id.deviceNameEditText);
        name.setText("Cam 1");
        idle(300);
        assertEquals("Cam 1", device.name);
        // 13 letters and a 4-byte emoji (two chars): cutting chars or bytes would split it.
        name.setText("ABCDEFGHIJKLM\uD83D\uDE00");
        idle(300);
        // The 13 letters take 13 bytes, and the emoji's 4 would make 17, over 16. The emoji is
        // dropped whole, and the field is trimmed to match.
        assertEquals("ABCDEFGHIJKLM", device.name);
        assertEquals("ABCDEFGHIJKLM", name.getText().toString());
    }

    @Test
    public void userBitsPresetRtcFormatsAndExternal() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        ((EditText) view(R.id.presetUserBitsValueEditText)).setText("12.34.56.7a");
        idle(300);
        // The hex digits 1 2 3 4 5 6 7 a are sent one per byte in reverse order, 10 7 6 5 4 3 2 1,
        // after a leading 0.
        assertArrayEquals(new byte[]{0, 10, 7, 6, 5, 4, 3, 2, 1}, device.presetUserBits);
        assertEquals("12.34.56.7a", text(view(R.id.activeUserBitsValueText)));
        click(R.id.userBitsPresetRTCSwitch);
        // The RTC switch sets the high nibble to 0x20 and turns the preset switch off.
        assertEquals(0x20, device.userBitsFlags & 0xF0);
        assertFalse(((CompoundButton) view(R.id.userBitsPresetSwitch)).isChecked());
        int[] formats = {R.id.DDMMYYButton, R.id.MMDDYYButton, R.id.DDMMYYYYButton, R.id.MMDDYYYYButton};
        for (int mode = 1; mode <= 4; mode++) {
            click(formats[mode - 1]);
            // Each format adds its number to 0x20, from DDMMYY at 0x21 up to MMDDYYYY at 0x24.
            assertEquals(0x20 + mode, device.userBitsFlags);
            assertTrue(highlighted(formats[mode - 1]));
        }
        // The device's clock starts on 1 January 2024: MMDDYYYY.
        assertEquals("01.01.20.24", text(view(R.id.activeUserBitsValueText)));
        click(R.id.userBitsExternalSourceSwitch);
        // External source ORs 0x80 into the last flags: 0x24 | 0x80 = 0xA4.
        assertEquals(0xA4, device.userBitsFlags);
        click(R.id.userBitsPresetSwitch);
        // Turning preset back on gives 0x90 and clears the RTC switch.
        assertEquals(0x90, device.userBitsFlags);
        assertFalse(((CompoundButton) view(R.id.userBitsPresetRTCSwitch)).isChecked());
    }

    @Test
    public void iconDialogChangesTheIcon() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        click(R.id.mainActivityDeviceIcon);
        // The picker is found by the tag the screen adds it with.
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("DeviceIconDialogFragment");
        GridView grid = picker.getDialog().findViewById(R.id.device_icon_grid_view);
        // Position 10 in the grid becomes icon 10.
        grid.performItemClick(null, 10, 0);
        idle(300);
        assertEquals(10, device.icon);
        assertEquals(R.drawable.device_icon_arri_alexa_mini,
                shadowOf(((ImageView) view(R.id.mainActivityDeviceIcon)).getDrawable()).getCreatedFromResId());
        // Choosing an icon also dismisses the picker.
        assertFalse(picker.isAdded());
    }

    /** Opens the timecode dialog, types the text, ticks "Also set RTC time" if asked and presses the button. */
    private AlertDialog setTimecode(String timecode, boolean rtc, String button) {
        click(R.id.timeCodeText);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("customTCDialog")).getDialog();
        View root = dialog.getWindow().getDecorView();
        // The dialog has one EditText and one CheckBox, so the first of each is taken; the button
        // is matched by its text.
        find(root, EditText.class, null).setText(timecode);
        find(root, CheckBox.class, null).setChecked(rtc);
        find(root, Button.class, button).performClick();
        idle(0);
        return dialog;
    }

    @Test
    public void setTimecodeCustomWithAndWithoutRtcAndPhoneTime() throws InterruptedException {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        // A valid timecode closes the dialog, and the device reads exactly 01:02:03:04 right after
        // the press.
        assertFalse(setTimecode("01:02:03:04", false, "Set Custom Timecode").isShowing());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, device.timecodeNow());
        idle(300);
        assertTrue(text(view(R.id.timeCodeText)).startsWith("01:02:03:"));

        setTimecode("02:00:00:00", true, "Set Custom Timecode");
        // At the next full second the timecode goes out, and the RTC follows with that time plus a second.
        await(() -> device.timecodeNow()[0] == 2 && device.rtcNow().getHour() == 2);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), device.rtcNow().getDayOfMonth());
        // 02:00:00 sent at the full second gives an RTC of 02:00:01.
        assertEquals(1, device.rtcNow().getSecond());

        setTimecode("", false, "Set to Phone Time");
        // Phone time first shows a Sync Warning, and the times follow without it being answered.
        assertEquals("Sync Warning", shadowOf(dialog()).getTitle().toString());
        // The device's timecode and then its RTC take the phone's time of day.
        await(() -> {
            byte[] tc = device.timecodeNow();
            int phone = LocalTime.now().toSecondOfDay();
            // Both clocks must be within 2 s of the phone's second of the day.
            return Math.abs(tc[0] * 3600 + tc[1] * 60 + tc[2] - phone) <= 2
                    && Math.abs(device.rtcNow().toLocalTime().toSecondOfDay() - phone) <= 2;
        });
    }

    @Test
    public void phoneTimeSendsTheDateOfTheDayItIsSent() throws InterruptedException {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        TimeZone zone = TimeZone.getDefault();
        try {
            // 26 hours apart, these zones never share a date, so one of them is past the day the
            // screen's class was loaded on.
            for (String id : new String[]{"Etc/GMT+12", "Etc/GMT-14"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                setTimecode("", false, "Set to Phone Time");
                // The RTC date must equal today's date in the zone just set, read when the check
                // runs.
                await(() -> device.rtcNow().toLocalDate().equals(LocalDate.now()));
            }
        } finally {
            // Restores the zone so that later tests see the usual default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void customTimecodeIsRightAlignedAndRangeChecked() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        // Fewer fields are the right-hand ones: seconds and frames, or frames alone.
        setTimecode("12:05", false, "Set Custom Timecode");
        // Two fields fill seconds and frames: "12:05" gives 0, 0, 12, 5.
        assertArrayEquals(new byte[]{0, 0, 12, 5}, device.timecodeNow());
        setTimecode("7", false, "Set Custom Timecode");
        assertArrayEquals(new byte[]{0, 0, 0, 7}, device.timecodeNow());
        // 23:00:00:24 is the top of the range at 25 fps and is accepted.
        setTimecode("23:00:00:24", false, "Set Custom Timecode");
        assertArrayEquals(new byte[]{23, 0, 0, 24}, device.timecodeNow());
        for (String bad : new String[]{"00:00:00:25", "00:00:60:00", "00:60:00:00", "24:00:00:00", "1:2:3:4:5"}) {
            // At 25 fps: refused, the dialog stays open and the device runs on from its time.
            assertTrue(bad, setTimecode(bad, false, "Set Custom Timecode").isShowing());
            // Only hours and minutes are compared, because seconds and frames move on while the
            // device runs.
            assertEquals(bad, 23, device.timecodeNow()[0]);
            assertEquals(bad, 0, device.timecodeNow()[1]);
            dialog().dismiss();
        }
    }

    @Test
    public void removeForgetsTheDeviceAndGoesBackToTheList() {
        device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        click(R.id.removeTentacleButton);
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Removal clears both the stored database entry and the list fragment's entry.
        assertNull(new DeviceDatabase(app).findDevice("D0:0B:1E:00:00:0A"));
        assertNull(BluetoothTentaclesListFragment.getTentacle("D0:0B:1E:00:00:0A"));
        assertClosedWith("Disconnected from Tentacle A");
    }

    @Test
    public void removedDialogWhenTheDeviceNoLongerKnowsThePhone() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        // With no shared secret the device no longer knows the phone, so opening shows "Removed".
        device.sharedSecret = null;
        open();
        assertEquals("Removed", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(new DeviceDatabase(app).findDevice("D0:0B:1E:00:00:0A"));
        assertClosedWith("Disconnected from Tentacle A");
    }

    /** Master sync from A's screen, then back on the list, which goes on to B (generating timecode). */
    private StandInBleTentacle[] masterSync(int button) {
        StandInBleTentacle a = device("Tentacle A", "D0:0B:1E:00:00:0A");
        StandInBleTentacle b = device("Tentacle B", "D0:0B:1E:00:00:0B");
        // B generates timecode and starts with syncKey -1, so its key shows whether the master
        // sync touched it.
        b.greenMode = true;
        b.syncKey = -1;
        open();
        click(R.id.wireless_master_sync_button);
        // The dialog's button chooses all devices or red mode only.
        dialog().findViewById(button).performClick();
        idle(1000);
        assertTrue(a.syncMaster);
        // A becomes master with the key KeyHolder holds.
        assertEquals(KeyHolder.getKey(), a.syncKey);
        assertTrue(ShadowToast.showedToast("Preparing Wireless Master Sync..."));
        assertClosedWith("Disconnected from Tentacle A");
        // The screen is destroyed and the list restarted, as going back would do; the three
        // seconds let the list reach B.
        screen.pause().stop().destroy();
        list.restart().resume();
        idle(3000);
        return new StandInBleTentacle[]{a, b};
    }

    @Test
    public void wirelessMasterSyncAllTakesTheOthersAlong() {
        StandInBleTentacle[] devices = masterSync(R.id.wireless_master_sync_all_button);
        // All mode gives B the same key as a non-master, with wireless sync status 3.
        assertEquals(KeyHolder.getKey(), devices[1].syncKey);
        assertFalse(devices[1].syncMaster);
        assertEquals(3, devices[1].wirelessSyncStatus);
    }

    @Test
    public void wirelessMasterSyncOnlyRedModeLeavesGeneratingDevicesAlone() {
        StandInBleTentacle[] devices = masterSync(R.id.wireless_master_sync_only_red_mode_button);
        // Red mode only sets KeyHolder.onlyRedMode and leaves the generating B at -1.
        assertTrue(KeyHolder.onlyRedMode);
        assertEquals(-1, devices[1].syncKey);
    }

    @Test
    public void deviceDisconnectingClosesTheScreen() {
        StandInBleTentacle device = device("Tentacle A", "D0:0B:1E:00:00:0A");
        open();
        // Powering the device off drops the link, which closes the screen.
        device.powerOff();
        idle(300);
        assertClosedWith("Disconnected from Tentacle A");
    }
}
