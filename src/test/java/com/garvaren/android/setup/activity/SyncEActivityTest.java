/*
 * Runs SyncEActivity the way V2's device list starts it, against StandInTentacle radios and a
 * StandInUsbDevice, and checks what the screen shows and what it writes to the device. open taps
 * the list's first row, keeps the list and the intent it started, and builds the screen from that
 * intent. openScreen reuses that intent, so a test can reopen the screen after close, and results
 * go back to the list through receiveResult. Most steps idle the main looper for a fixed time so
 * the device's replies arrive, while the USB case polls with await. The shadows in Config replace
 * the platform's USB manager and connection.
 */
package com.garvaren.android.setup.activity;

import static com.garvaren.android.setup.activity.Screens.await;
import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.press;
import static com.garvaren.android.setup.activity.Screens.tapFirstRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.MultiButton;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;

import core.DeviceDatabase;
import standin.StandInAir;
import standin.StandInTentacle;
import standin.StandInUsbDevice;
import timecode.sync.FrameRate;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbDevice.Manager.class, StandInUsbDevice.Connection.class})
public class SyncEActivityTest {
    // Address of the default device; DeviceDatabase entries are looked up by it.
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    // The device most tests talk to; its fields are set before open and read back after each step
    // to see what the screen sent.
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", ADDRESS);
    private DeviceListActivity list;
    // Kept so openScreen can build the screen again and receiveResult can answer the list.
    private Intent launch;
    private ActivityController<SyncEActivity> screen;
    private SyncEActivity activity;

    private void openScreen() {
        screen = Robolectric.buildActivity(SyncEActivity.class, launch).setup();
        activity = screen.get();
    }

    /** Taps the stand-in Sync E in the V2 list and opens the screen the list asks for. */
    private void open(StandInTentacle... devices) {
        // With no devices given, only the default one is brought up, and the tap picks the first
        // row.
        list = tapFirstRow(devices.length == 0 ? new StandInTentacle[]{syncE} : devices);
        launch = shadowOf(list).getNextStartedActivity();
        openScreen();
    }

    private void close() {
        screen.pause().stop().destroy();
        // Runs the callbacks posted while the screen shut down.
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private MultiButton buttons(int id) {
        return activity.findViewById(id);
    }

    private void pressButton(int group, int index) {
        buttons(group).getChildAt(index).performClick();
        // Half a simulated second for the command to reach the device and its reply to come back.
        idle(500);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message() {
        TextView message = dialog().findViewById(android.R.id.message);
        // Returns the empty string for dialogs without the standard message view, such as ones
        // built from a custom layout.
        return message == null ? "" : message.getText().toString();
    }

    /** A button of the latest dialog (AndroidX or V1's platform AlertDialog). */
    private static void answer(int which) {
        Dialog d = dialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle(500);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String label) {
        // A non-null label needs a type that is a TextView; the search is depth first in child
        // order, returns the first match, or null when nothing matches.
        if (type.isInstance(view) && (label == null || ((TextView) view).getText().toString().equals(label))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void toggleSwitch() {
        CompoundButton toggle = activity.findViewById(R.id.autoMicSwitch);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        toggle.performClick();
        idle(500);
    }

    private int icon() {
        // The resource id the icon's drawable was created from, so the shown icon can be compared
        // with a drawable id.
        return shadowOf(((ImageView) activity.findViewById(R.id.deviceIcon)).getDrawable()).getCreatedFromResId();
    }

    private void assertClosedWith(int resultCode) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void opensFromTheListWithTheDevicesStateAndReplies() {
        syncE.setTimecode(10, 0, 0, 0);
        syncE.icon = 3;
        // apTime 8 is the third of 2, 4, 8 and 12, so power-off button 2 is active below; volume 1
        // matches level button 0.
        syncE.apTime = 8;
        syncE.volume = 1;
        open();
        assertEquals("Connecting to Sync E", ShadowToast.getTextOfLatestToast());
        idle(1000);
        // The seconds may move on while idling, so only the hours and minutes are fixed.
        assertTrue(text(R.id.statusText).matches("10:00:0\\d:\\d\\d"));
        assertEquals("25.00", text(R.id.framerateText));
        assertEquals("80%", text(R.id.batteryLabel));
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.batteryBar)).getProgress());
        assertEquals("00.00.00.00", text(R.id.userBitsText));
        assertEquals("Sync E", text(R.id.deviceNameEdit));
        assertEquals("Sync E", text(R.id.deviceTitleText));
        assertEquals(R.drawable.render_top_green, icon());
        assertTrue(buttons(R.id.autoPowerOffButtons).getChildAt(2).isActivated());
        assertTrue(buttons(R.id.outputLevelButtons).getChildAt(0).isActivated());
        assertFalse(((CompoundButton) activity.findViewById(R.id.autoMicSwitch)).isChecked());
        assertTrue(activity.findViewById(R.id.autoMicSwitch).isEnabled());
        assertEquals(activity.getColor(R.color.modeRed), ((TextView) activity.findViewById(R.id.statusText)).getCurrentTextColor());

        // Turned, then to the background and back: connected again.
        screen.recreate();
        activity = screen.get();
        screen.pause().stop();
        idle(500);
        screen.start().resume();
        idle(1000);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.autoMicSwitch).isEnabled());

        // Back to the list: the device is let go and the list names it.
        activity.onBackPressed();
        assertClosedWith(Activity.RESULT_CANCELED);
        // Forwarding the screen's result to the list lets the list report the disconnect.
        shadowOf(list).receiveResult(launch, Activity.RESULT_CANCELED, shadowOf(activity).getResultIntent());
        assertEquals("Disconnected from Sync E", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesChangesTheIconAndSwitchesAutoMic() {
        open();
        idle(1000);
        EditText name = activity.findViewById(R.id.deviceNameEdit);
        name.setText("Camera A\nleft side 2");
        // The field itself drops the line break and keeps 16 characters: "Camera A" plus "left
        // sid".
        assertEquals("Camera Aleft sid", name.getText().toString());
        // Done sends the name to the device.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals("Camera Aleft sid", syncE.name);

        click(R.id.deviceIcon);
        GridView icons = dialog().findViewById(R.id.device_icon_grid_view);
        assertEquals(38, icons.getCount());
        // Picks grid position 5, which the device stores as icon 5.
        icons.performItemClick(null, 5, 5);
        idle(500);
        assertEquals(5, syncE.icon);
        assertEquals(R.drawable.render_top_blue, icon());

        // Auto mic on sets line level; the level buttons are locked while it is on.
        toggleSwitch();
        assertEquals(1, syncE.autoMic);
        assertEquals(0xFF, syncE.volume);
        assertTrue(((CompoundButton) activity.findViewById(R.id.autoMicSwitch)).isChecked());
        assertTrue(buttons(R.id.outputLevelButtons).getChildAt(1).isActivated());
        assertFalse(buttons(R.id.outputLevelButtons).getChildAt(0).isEnabled());
        toggleSwitch();
        assertEquals(0, syncE.autoMic);
    }

    @Test
    public void frameRateDialogSendsEachRateAndConfirmsWhileSyncing() {
        open();
        idle(1000);
        int[] ids = {R.id.frameRate23_98FPS, R.id.frameRate24_00FPS, R.id.frameRate25_00FPS, R.id.frameRate29_97FPS,
                R.id.frameRate29_97FPS_DF, R.id.frameRate30_00FPS};
        String[] rates = {"23.98", "24.00", "25.00", "29.97", "29.97 DF", "30.00"};
        // Index 2 is 25.00, the rate the device starts at. Each round opens the dialog, finds the
        // current rate disabled and marked, and picks the next one, so the six rounds run 29.97,
        // 29.97 DF, 30.00, 23.98, 24.00 and back to 25.00.
        int current = 2;
        for (int i = 0; i < 6; i++, current = (current + 1) % 6) {
            click(R.id.framerateText);
            assertFalse(dialog().findViewById(ids[current]).isEnabled());
            assertTrue(dialog().findViewById(ids[current]).isActivated());
            dialog().findViewById(ids[(current + 1) % 6]).performClick();
            idle(500);
            // The device's fps, ntsc and dropFrame fields, formatted through FrameRate, must give
            // the chosen label.
            assertEquals(rates[(current + 1) % 6], new FrameRate(syncE.fps, syncE.ntsc, syncE.dropFrame).toString());
            assertEquals(rates[(current + 1) % 6], text(R.id.framerateText));
        }
        // The last pick is non-drop 25.00, so every separator is a colon.
        assertTrue(text(R.id.statusText).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d"));

        // With greenMode set, the status turns green and a rate change needs confirming.
        syncE.greenMode = true;
        idle(500);
        assertEquals(activity.getColor(R.color.tentacleGreen), ((TextView) activity.findViewById(R.id.statusText)).getCurrentTextColor());
        click(R.id.framerateText);
        dialog().findViewById(R.id.frameRate29_97FPS_DF).performClick();
        idle(0);
        assertEquals("The device is generating timecode. Do you really want to change the frame rate?", message());
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(syncE.dropFrame);
        // Drop-frame timecode shows a semicolon before the frames.
        assertTrue(text(R.id.statusText).matches("\\d\\d:\\d\\d:\\d\\d;\\d\\d"));
    }

    @Test
    public void powerOffLevelUserBitsAndTimecode() {
        syncE.volume = 200;
        open();
        idle(1000);
        // A level the buttons don't offer snaps to the nearer one, on the device too.
        assertEquals(0xFF, syncE.volume);
        assertTrue(buttons(R.id.outputLevelButtons).getChildAt(1).isActivated());
        pressButton(R.id.outputLevelButtons, 0);
        assertEquals(1, syncE.volume);
        // The line button passes -1: sent and kept as 255.
        pressButton(R.id.outputLevelButtons, 1);
        assertEquals(0xFF, syncE.volume);
        assertTrue(buttons(R.id.outputLevelButtons).getChildAt(1).isActivated());
        for (int i = 0; i < 4; i++) {
            pressButton(R.id.autoPowerOffButtons, i);
            // Buttons 0 to 3 send 2, 4, 8 and 12.
            assertEquals(new int[]{2, 4, 8, 12}[i], syncE.apTime);
        }

        click(R.id.userBitsText);
        EditText digits = dialog().findViewById(R.id.userbitsEdit);
        assertEquals("00.00.00.00", digits.getText().toString());
        // Letters a to f are accepted as user-bits digits.
        digits.setText("ab.cd.01.23");
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals("ab.cd.01.23", text(R.id.userBitsText));
        assertEquals(0x10, syncE.userBitsFlags);

        click(R.id.statusText);
        View content = dialog().getWindow().getDecorView();
        // The dialog's views are found by type and label with find; the check box is ticked before
        // the custom time is typed.
        find(content, CompoundButton.class, null).setChecked(true);
        find(content, EditText.class, null).setText("01:02:03:04");
        find(content, Button.class, "Set Custom Timecode").performClick();
        idle(500);
        assertTrue(text(R.id.statusText).matches("01:02:0\\d:\\d\\d"));
        // The device clock must be within 3 s of 01:02:03, allowing for the time spent idling.
        assertTrue(Math.abs(Duration.between(LocalTime.of(1, 2, 3), syncE.rtcNow().toLocalTime()).getSeconds()) < 3);

        click(R.id.statusText);
        find(dialog().getWindow().getDecorView(), Button.class, "Set to Phone Time").performClick();
        idle(0);
        // Setting phone time first asks for confirmation in a dialog titled Sync Warning.
        assertEquals("Sync Warning", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        answer(Dialog.BUTTON_POSITIVE);
        idle(1000);
        LocalTime now = LocalTime.now();
        assertTrue(Math.abs(Duration.between(syncE.rtcNow().toLocalTime(), now).getSeconds()) < 3);
        // Only the hour is compared with the phone's; the rest may have moved on.
        assertTrue(text(R.id.statusText).startsWith(String.format("%02d:", now.getHour())));
    }

    @Test
    public void customTimecodeWithAnEmptyFieldIsRefusedAndTheTurnedDialogStillSetsOne() {
        open();
        idle(1000);
        click(R.id.statusText);
        // The minutes deleted from the offered 10:00:00:00 leave an empty field.
        find(dialog().getWindow().getDecorView(), EditText.class, null).getText().delete(3, 5);
        find(dialog().getWindow().getDecorView(), Button.class, "Set Custom Timecode").performClick();
        idle(0);
        // Still showing means the empty field was refused and nothing was sent.
        assertTrue(dialog().isShowing());
        // Turned with the dialog open: the system brings the dialog back, still at the device's rate.
        screen.recreate();
        activity = screen.get();
        idle(1000);
        find(dialog().getWindow().getDecorView(), EditText.class, null).setText("01:02:03:04");
        find(dialog().getWindow().getDecorView(), Button.class, "Set Custom Timecode").performClick();
        idle(500);
        // The dialog brought back after recreation still sets the time.
        assertTrue(text(R.id.statusText).matches("01:02:0\\d:\\d\\d"));
    }

    @Test
    public void masterSyncGoesBackToTheListWhichSyncsAndRemovingForgetsTheDevice() {
        StandInTentacle red = new StandInTentacle(StandInTentacle.SYNC_E, "Red", "C0:FF:EE:00:00:09");
        // Two devices, so the list has another one to sync.
        open(syncE, red);
        idle(1000);
        click(R.id.wirelessMasterSyncButton);
        // The red-only mode closes the screen with RESULT_OK and a request whose mode extra is 1.
        dialog().findViewById(R.id.wireless_master_sync_only_red_mode_button).performClick();
        idle(0);
        assertClosedWith(Activity.RESULT_OK);
        Intent request = shadowOf(activity).getResultIntent();
        assertEquals(1, request.getIntExtra("com.garvaren.android.setup.TENTACLE_WIRELESS_MASTER_SYNC_MODE_EXTRA", -1));
        // The screen is closed before the list gets its result, as when returning to the list.
        close();
        shadowOf(list).receiveResult(launch, Activity.RESULT_OK, request);
        // Ten simulated seconds for the list to run the sync over both devices.
        idle(10000);
        assertTrue(syncE.greenMode && red.greenMode && red.wirelessSyncStatus == 3);

        // Reopened from the same launch intent.
        openScreen();
        idle(1000);
        click(R.id.removeButton);
        answer(Dialog.BUTTON_POSITIVE);
        // Removing drops the address from DeviceDatabase and closes the screen.
        assertNull(DeviceDatabase.getInstance().getEntry(ADDRESS));
        assertClosedWith(Activity.RESULT_CANCELED);
    }

    @Test
    public void dialogsTheDeviceCausesAndItsDisconnect() {
        // Not paired any more: the device is forgotten.
        syncE.paired = false;
        open();
        idle(1000);
        assertEquals("The device does not know this phone any more. It is removed from the list: add it again to set it up.", message());
        answer(Dialog.BUTTON_POSITIVE);
        // Confirming the message forgets the device.
        assertNull(DeviceDatabase.getInstance().getEntry(ADDRESS));
        assertClosedWith(Activity.RESULT_CANCELED);
        close();

        // Old firmware: the update note (until "do not show again"), auto mic after a restart.
        syncE.paired = true;
        syncE.firmware = "02.00";
        // The same device object is brought up again, now with firmware 02.00.
        StandInAir.bringUp(syncE);
        openScreen();
        idle(1000);
        assertEquals("This device runs firmware 02.00; firmware 03.10 is available. Please update the device.", message());
        answer(Dialog.BUTTON_NEGATIVE);
        toggleSwitch();
        assertEquals("Please switch your device off and on for the auto mic level setting to take effect.", message());
        // Declining the restart note leaves auto mic off, both on the device and on the switch.
        answer(Dialog.BUTTON_NEGATIVE);
        assertFalse(syncE.autoMic == 1 || ((CompoundButton) activity.findViewById(R.id.autoMicSwitch)).isChecked());
        toggleSwitch();
        // Confirming applies it.
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(1, syncE.autoMic);
        close();
        // Kept to show that the reopen brings up no new dialog.
        Dialog shown = dialog();
        openScreen();
        idle(1000);
        // The latest dialog is still the one from before the reopen, so no new firmware note
        // appeared.
        assertEquals(shown, dialog());

        // Switched off: the connection error, then the screen closes.
        StandInAir.switchOff(syncE);
        idle(1000);
        assertTrue(ShadowToast.showedToast("Connection error type: 0x08"));
        assertClosedWith(Activity.RESULT_CANCELED);
    }

    @Test
    public void overUsbFromTheListsUsbButton() {
        StandInUsbDevice box = new StandInUsbDevice(0x16D0);
        box.firmware = "02.00";
        box.attach(true);
        Prefs.putBoolean(Prefs.KEY_WIRELESS_SYNC, true);
        // The list is opened and the first screen closed only to reach the list's USB button.
        open();
        close();
        // A press with no hold; the list starts the screen for the USB device with the extra set
        // to 0.
        press(list.findViewById(R.id.usbDeviceButton), 0);
        launch = shadowOf(list).getNextStartedActivity();
        assertEquals(0, launch.getIntExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1));
        openScreen();
        // The USB link answers on its own thread, so await polls while the clock runs.
        await(() -> text(R.id.deviceNameEdit).equals("USB Box") && text(R.id.batteryLabel).equals("80%"));
        // Other dialogs may come after it, so all shown dialogs are searched for the old-firmware
        // message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("The firmware of this USB Tentacle is too old")));
        assertEquals("USB Tentacle", text(R.id.deviceTitleText));
        assertEquals(R.drawable.arme_kurz, icon());
        assertEquals("12.34.56.78", text(R.id.userBitsText));
        assertTrue(((CompoundButton) activity.findViewById(R.id.autoMicSwitch)).isChecked());
        assertTrue(buttons(R.id.autoPowerOffButtons).getChildAt(1).isActivated());
        // The status must start with the hour and minute the box reports.
        await(() -> text(R.id.statusText).startsWith(String.format("%02d:%02d:", box.timecode()[0], box.timecode()[1])));

        click(R.id.framerateText);
        dialog().findViewById(R.id.frameRate30_00FPS).performClick();
        // The rate change needs confirming here too.
        answer(Dialog.BUTTON_POSITIVE);
        await(() -> text(R.id.framerateText).equals("30.00"));
        assertEquals(30, box.fps);
        buttons(R.id.autoPowerOffButtons).getChildAt(3).performClick();
        // Index 3 is 12 hours, as with the wireless device.
        await(() -> box.apHours == 12);
        ((EditText) activity.findViewById(R.id.deviceNameEdit)).setText("Boom");
        ((EditText) activity.findViewById(R.id.deviceNameEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> box.name.equals("Boom"));

        // Unplugging closes the screen with RESULT_CANCELED.
        box.detach();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void namesAreSanitisedAsTheDeviceTakesThem() {
        // The view model is built straight on the application, with no screen.
        SyncEViewModel viewModel = new SyncEViewModel(RuntimeEnvironment.getApplication());
        // Names are cut to 16 UTF-8 bytes; each ü takes 2 bytes, so 14 characters fill all 16.
        assertEquals("Müller-Lüdensc", viewModel.sanitizeDeviceName("Müller-Lüdenscheidt"));
        // Line feed and carriage return are removed, and the space is kept.
        assertEquals("Two lines", viewModel.sanitizeDeviceName("Two\n lines\r"));
        // 15 digits plus a 4-byte emoji would be 19 bytes, so the emoji goes; with 12 digits the
        // emoji fits exactly in 16 bytes and the x goes.
        assertEquals("123456789012345", viewModel.sanitizeDeviceName("123456789012345\uD83D\uDE00"));
        assertEquals("123456789012\uD83D\uDE00", viewModel.sanitizeDeviceName("123456789012\uD83D\uDE00x"));
    }
}
