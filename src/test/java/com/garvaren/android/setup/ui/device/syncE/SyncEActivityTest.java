/*
 * Drives SyncEActivity under Robolectric against a StandInTentacle, with the USB manager and
 * connection shadowed. Most tests open the screen the way DeviceListActivity does: they tap the
 * list's first row, take the intent it started and retarget it at SyncEActivity. Each test then
 * clicks views, lets queued work run with idle, and checks two things. One is what the screen
 * shows. The other is the values the syncE object received: apTime, volume, autoMic, name, icon
 * and its clock. Helpers keep the controller and the current activity in fields, so tests can
 * recreate, pause and resume the same screen and keep reading the new instance.
 */
package com.garvaren.android.setup.ui.device.syncE;

import static com.garvaren.android.setup.activity.Screens.await;
import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.tapFirstRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.activity.DeviceListActivity;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;

import standin.StandInTentacle;
import standin.StandInUsbDevice;

/** V3's Sync E screen against the stand-in Sync E (opened with the extras V2's list gives its own Sync E screen). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbDevice.Manager.class, StandInUsbDevice.Connection.class})
public class SyncEActivityTest {
    // The device every wireless test finds in the list. The tests set its fields before opening
    // the screen and read them back after each click to see what the screen sent.
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01");
    // Kept so that recreate, pause, stop and restart act on the same screen. `activity` must be
    // refreshed from it after any recreate.
    private ActivityController<SyncEActivity> screen;
    private SyncEActivity activity;

    // setup() runs create, start and resume. The idle(1000) afterwards gives the connection and
    // the first reads time to land before anything is asserted.
    private void open(Intent launch) {
        screen = Robolectric.buildActivity(SyncEActivity.class, launch).setup();
        activity = screen.get();
        idle(1000);
    }

    /** The stand-in is heard by V2's list; its row's launch extras, aimed at V3's screen. */
    private void openFromList() {
        // tapFirstRow makes the list hear syncE and tap its row. getNextStartedActivity then
        // yields the intent that row launched. Copying it with setClass keeps its extras but opens
        // SyncEActivity instead.
        DeviceListActivity list = tapFirstRow(syncE);
        open(new Intent(shadowOf(list).getNextStartedActivity()).setClass(list, SyncEActivity.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    // Returns the position among the group's children of the checked button, not its id. The tests
    // can then name a choice by order, such as 2 for the third rate button. indexOfChild gives -1
    // when the found view is not a child of the group.
    private int checked(int group) {
        MaterialButtonToggleGroup g = activity.findViewById(group);
        return g.indexOfChild(g.findViewById(g.getCheckedButtonId()));
    }

    // Acts on whatever dialog opened last. The caller must have opened the AlertDialog just
    // before. The longer idle covers the write to the device that the answer starts.
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(1500);
    }

    // Reads the resource id the status icon's drawable was inflated from. The tests can then
    // compare icons as ids.
    private int statusIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.sync_e_status_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsShowsTheDeviceAndSendsEachSetting() {
        // Timecode 10:00:00:00 and apTime 8 are set before opening, so the first reads show them.
        // apTime 8 is the value the loop below expects from the rate_25 button. That matches the
        // footer's "25.00" and the third rate button being checked.
        syncE.setTimecode(10, 0, 0, 0);
        syncE.apTime = 8;
        openFromList();
        assertEquals("Sync E", text(R.id.sync_e_text_input));
        assertEquals("80%", text(R.id.sync_e_header_subtitle));
        assertEquals("25.00", text(R.id.sync_e_footer_label));
        assertEquals("00.00.00.00", text(R.id.sync_e_lower_button));
        // Only the hour and minute are fixed. The device's clock keeps running through the idle
        // after opening, so seconds and frames can have moved on.
        assertTrue(text(R.id.sync_e_info_box).matches("10:00:0\\d:\\d\\d"));
        assertEquals(0x7f08011d, statusIcon());
        assertTrue(activity.findViewById(R.id.sync_e_upper_button).isEnabled());
        // Index 2 is the rate_25 button, the one apTime 8 stands for. Index 0 of the secondary
        // group is checked while syncE.volume keeps its starting value.
        assertEquals(2, checked(R.id.sync_e_primary_toggle_group));
        assertEquals(0, checked(R.id.sync_e_secondary_toggle_group));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Turned: the new screen keeps the connection.
        screen.recreate();
        // recreate builds a new activity instance. Without reading it again, the checks below
        // would look at the destroyed one.
        activity = screen.get();
        idle(500);
        assertTrue(activity.findViewById(R.id.sync_e_upper_button).isEnabled());
        // Then left and back: it connects again.
        screen.pause().stop();
        idle(500);
        screen.restart().resume();
        idle(1000);
        // The timecode is read first so the dialog opened by a tap on the same box can be checked
        // for the same text.
        String timecode = text(R.id.sync_e_info_box);
        activity.findViewById(R.id.sync_e_info_box).performClick();
        assertEquals(timecode, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Each rate button sends its own apTime. 23.98 sends 2, 24 sends 4, 25 sends 8 and 29.97
        // sends 12, each checked right after its click.
        for (int i = 0; i < 4; i++) {
            click(new int[]{R.id.rate_2398_button, R.id.rate_24_button, R.id.rate_25_button, R.id.rate_2997_button}[i]);
            assertEquals(new int[]{2, 4, 8, 12}[i], syncE.apTime);
        }
        // The two secondary options write different volumes: option 2 sends 0xFF and option 1
        // sends 1.
        click(R.id.sync_e_secondary_option_2);
        assertEquals(0xFF, syncE.volume);
        click(R.id.sync_e_secondary_option_1);
        assertEquals(1, syncE.volume);

        // Auto mic on: line level first, the level buttons locked.
        CompoundButton autoMic = activity.findViewById(R.id.sync_e_primary_switch);
        autoMic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        autoMic.performClick();
        idle(500);
        // Turning auto mic on sends autoMic 1. It also sets volume to 0xFF, the value option 2
        // sends. The secondary group is then disabled with index 1 checked.
        assertEquals(1, syncE.autoMic);
        assertEquals(0xFF, syncE.volume);
        assertFalse(activity.findViewById(R.id.sync_e_secondary_toggle_group).isEnabled());
        assertEquals(1, checked(R.id.sync_e_secondary_toggle_group));
    }

    @Test
    public void renamesSetsIconUserBitsAndPhoneTime() {
        openFromList();
        EditText name = activity.findViewById(R.id.sync_e_text_input);
        // The field drops the line break and keeps 16 characters. "Camera A" and "left side 2"
        // join to "Camera Aleft side 2", which is cut to "Camera Aleft sid".
        name.setText("Camera A\nleft side 2");
        assertEquals("Camera Aleft sid", name.getText().toString());
        // The keyboard's done action sends the name. The input button does the same, as the "B"
        // check below shows.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals("Camera Aleft sid", syncE.name);
        name.setText("B");
        click(R.id.sync_e_input_button);
        assertEquals("B", syncE.name);

        // The header image opens the icon chooser. Clicking grid position 5 sends icon 5 to the
        // device.
        click(R.id.sync_e_header_image);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(com.belrilix.sync.setup.R.id.device_icon_grid_view)).performItemClick(null, 5, 5);
        idle(500);
        assertEquals(5, syncE.icon);

        // The lower button opens the user-bits editor. After the positive answer, the button shows
        // the new bits "ab.cd.01.23".
        click(R.id.sync_e_lower_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(com.belrilix.sync.setup.R.id.userbitsEdit)).setText("ab.cd.01.23");
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals("ab.cd.01.23", text(R.id.sync_e_lower_button));

        // Confirming the upper button's dialog sets the device clock from the phone. The check
        // allows under 3 seconds between syncE.rtcNow() and the local time.
        click(R.id.sync_e_upper_button);
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(Math.abs(Duration.between(syncE.rtcNow().toLocalTime(), LocalTime.now()).getSeconds()) < 3);
    }

    @Test
    public void masterSyncAndBackReportToTheCaller() {
        openFromList();
        // The footer button opens the wireless master sync dialog. Its sync-all button finishes
        // the screen with RESULT_OK, mode 0 and the frame rate 25.
        click(R.id.sync_e_footer_button);
        ShadowDialog.getLatestDialog().findViewById(com.belrilix.sync.setup.R.id.wireless_master_sync_all_button).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("com.garvaren.android.setup.TENTACLE_WIRELESS_MASTER_SYNC_MODE_EXTRA", -1));
        assertEquals(25, shadowOf(activity).getResultIntent().getIntExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", -1));
        // The first screen is destroyed before the list is used a second time for the back-press
        // case.
        screen.pause().stop().destroy();

        openFromList();
        // Back finishes with RESULT_CANCELED. The result carries the disconnect action and the
        // device name, so the caller can tell which device was left.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("intent.action.disconnect", shadowOf(activity).getResultIntent().getAction());
        assertEquals("Sync E", shadowOf(activity).getResultIntent().getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME"));
    }

    @Test
    public void overUsbWhenPluggedIn() throws Exception {
        // The USB box is attached with vendor id 0x16D0 before anything resolves or opens.
        StandInUsbDevice box = new StandInUsbDevice(0x16D0);
        box.attach(true);
        // The manifest gives the attach of a vendor 0x16D0 device to this screen.
        Intent attach = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo target = packages.resolveActivity(attach, PackageManager.GET_META_DATA).activityInfo;
        assertEquals(SyncEActivity.class.getName(), target.name);
        XmlResourceParser filter = target.loadXmlMetaData(packages, attach.getAction());
        // Skips parser events up to the first usb-device start tag in the attach intent's
        // meta-data XML.
        while (filter.next() != XmlResourceParser.START_TAG || !filter.getName().equals("usb-device")) { }
        assertEquals(0x16D0, filter.getAttributeIntValue(null, "vendor-id", 0));
        // The attach intent itself opens the screen. The USB box answers on its own thread, so
        // await polls until its name shows.
        open(attach);
        await(() -> text(R.id.sync_e_text_input).equals("USB Box"));
        assertEquals("USB Box", text(R.id.sync_e_text_input));
        assertEquals("USB Tentacle", text(R.id.sync_e_header_title));
        assertEquals(0x7f08011d, statusIcon());
        // Over USB the orientation stays unspecified. A wireless connection locks it to portrait,
        // as the first test checks.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // No icon over USB.
        click(R.id.sync_e_header_image);
        // Over USB a tap on the header image opens no dialog. No earlier dialog exists in this
        // test, so the latest dialog is still null.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOnlyShows() {
        // Run with the land qualifier and an empty intent. The header image gets no click listener
        // and the name field is not clickable.
        open(new Intent());
        assertFalse(activity.findViewById(R.id.sync_e_header_image).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.sync_e_text_input).isClickable());
    }

    @Test
    public void unreachableDeviceLeavesTheActionsOff() {
        // USB_SELECTED 1 with an address that no device answers. The screen stays unconnected.
        open(new Intent().putExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", 1)
                .putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", "C0:FF:EE:00:00:07"));
        // With no connection, the upper button and the secondary switch stay disabled. The status
        // icon is a different resource from the one a connected screen shows.
        assertFalse(activity.findViewById(R.id.sync_e_upper_button).isEnabled());
        assertFalse(activity.findViewById(R.id.sync_e_secondary_switch).isEnabled());
        assertEquals(0x7f0800c4, statusIcon());
    }
}
