/*
 * Tests DeviceListActivity with its view model, the list model behind listBinding, and
 * StandInTentacle devices brought up by StandInAir. open brings up the given devices and idles, so
 * rows and toolbar warnings are in place before checks. Taps and presses are then checked through
 * the activity the screen started, the dialog fragment or toast it showed, or the field a device
 * received. The sync test also crosses into SettingsActivity. It pauses the list, flips a
 * preference there, and resumes the same controller to see the setting take effect.
 */
package com.garvaren.android.setup.ui.deviceList;

import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.settings.SettingsActivity;
import com.garvaren.android.setup.view.ImageTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import core.WirelessSyncError;
import standin.StandInAir;
import standin.StandInTentacle;
import tentacle.TentacleDeviceFactory;

/** V3's device list screen with its view model, V2's list model and stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01");
    private final StandInTentacle trackE = new StandInTentacle(StandInTentacle.TRACK_E, "Track E", "C0:FF:EE:00:00:02");
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity activity;

    /**
     * Devices must be up before setup(), so the scan already finds them. idle(1000) lets the rows
     * and the toolbar's warning title appear.
     */
    private void open(StandInTentacle... devices) {
        StandInAir.bringUp(devices);
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        activity = controller.get();
        idle(1000);
    }

    /**
     * getNextStartedActivity takes the intent off the queue. Each call therefore returns the next
     * launch, in the order the clicks made them.
     */
    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listShowsLiveStateWarningsAndButtonsForTheDevicesInRange() {
        // Two devices give two rows. Neither is in green mode yet, so the toolbar warns about
        // green mode, and all four sheet buttons show.
        open(syncE, trackE);
        ListView list = activity.findViewById(com.belrilix.sync.setup.R.id.deviceList);
        assertEquals(2, list.getChildCount());
        assertEquals("Not all devices are in green mode", ((Toolbar) activity.findViewById(R.id.toolbar_v3)).getTitle());
        for (int id : new int[]{R.id.sheet_reset_button, R.id.sheet_sync_button, R.id.sheet_set_all_button, R.id.sheet_record_button}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // With both devices green, the green-mode warning goes. trackE's fps 30 differs from
        // syncE's rate, so the title turns to the frame-rate warning after the next update.
        syncE.greenMode = true;
        trackE.greenMode = true;
        trackE.fps = 30;
        idle(1000);
        assertEquals("Devices run at different frame rates", ((Toolbar) activity.findViewById(R.id.toolbar_v3)).getTitle());

        // The sheet opens on a tap and shows its labels; a tap on a row opens that device's screen.
        ImageTextButton setAll = activity.findViewById(R.id.sheet_set_all_button);
        // Labels stay invisible until the bottom sheet is tapped open.
        assertEquals(View.INVISIBLE, setAll.labelView.getVisibility());
        activity.findViewById(R.id.bottom_sheet).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, setAll.labelView.getVisibility());
        list.getChildAt(0).performClick();
        // The row order of the two devices is not fixed, so either screen class is accepted.
        assertTrue(started().matches("com.garvaren.android.setup.activity.(SyncE|TrackE)Activity"));
    }

    @Test
    public void buttonsOpenSettingsSetAllAddDeviceAndWirelessSync() {
        open(syncE);
        activity.findViewById(R.id.settings_icon).performClick();
        assertEquals("com.garvaren.android.setup.ui.settings.SettingsActivity", started());
        ((ImageTextButton) activity.findViewById(R.id.sheet_set_all_button)).iconButton.performClick();
        assertEquals("com.garvaren.android.setup.ui.deviceList.setAll.SetAllActivity", started());
        activity.findViewById(R.id.add_device_button).performClick();
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DISCOVER_DIALOG_FRAGMENT") != null);
        ((ImageTextButton) activity.findViewById(R.id.sheet_wireless_sync_button)).iconButton.performClick();
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("WIRELESS_SYNC_ALL_DIALOG_FRAGMENT") != null);
    }

    @Test
    public void usbBannerFollowsTheAttachedTentacleAndOpensItsScreen() {
        open(syncE);
        assertEquals(View.GONE, visibility(R.id.usb_banner));
        // A USB device with vendor id 0x16D0 is registered with permission granted and announced
        // by the attach broadcast. The banner appears only after that.
        UsbDevice tentacle = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x16D0, 1, 0, 0, 0, "Tentacle", "Sync E", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tentacle, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tentacle));
        idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.usb_banner));
        // A 50 ms press on the banner opens SyncEActivity. The detach broadcast hides the banner
        // again.
        press(activity.findViewById(R.id.usb_banner), 50);
        assertEquals("com.garvaren.android.setup.activity.SyncEActivity", started());
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tentacle));
        idle(0);
        assertEquals(View.GONE, visibility(R.id.usb_banner));
    }

    @Test
    public void syncActsOnAHoldUnlessV3sTapSettingIsOn() {
        open(syncE, trackE);
        // A 200 ms press is too short: a toast asks to hold and trackE's sync status stays 0. A
        // 1100 ms press syncs and sets it to 3.
        press(activity.findViewById(R.id.sheet_sync_button), 200);
        idle(3000);
        assertEquals("Hold the button to confirm", ShadowToast.getTextOfLatestToast());
        assertEquals(0, trackE.wirelessSyncStatus);
        press(activity.findViewById(R.id.sheet_sync_button), 1100);
        idle(3000);
        assertEquals("Wireless sync done", ShadowToast.getTextOfLatestToast());
        assertEquals(3, trackE.wirelessSyncStatus);

        // The setting turned on in V3's settings holds when the list is back.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("auto_start").performClick();
        controller.restart().resume();
        // The status is reset, and trackE is taken out of green mode, so the next 3 can only come
        // from a new sync.
        trackE.greenMode = false;
        trackE.wirelessSyncStatus = 0;
        idle(1000);
        // With the setting on, a press of 0 ms is enough to sync.
        press(activity.findViewById(R.id.sheet_sync_button), 0);
        idle(3000);
        assertEquals(3, trackE.wirelessSyncStatus);
    }

    @Test
    public void syncFailuresShowAnErrorWithV3sCode() {
        open(syncE);
        // Setting the error on the list model's live data is enough to show the dialog. Code 4
        // shows as "error 8" in the message. The wireless sync button stays visible afterwards.
        activity.listBinding.listModel.getWirelessSyncErrorLive().setValue(new WirelessSyncError(4, "Sync E"));
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The devices could not be synced (error 8).",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.sheet_wireless_sync_button));
    }

    @Test
    public void leftListLeavesNoListenerWithTheDeviceFactory() {
        open(syncE);
        // The count is read after open, so destroying the screen must remove exactly the one
        // listener it added to the shared factory.
        int listeners = TentacleDeviceFactory.getInstance().listeners.size();
        controller.pause().stop().destroy();
        assertEquals(listeners - 1, TentacleDeviceFactory.getInstance().listeners.size());
    }

    @Test
    public void firstStartWithoutAccessPromptsForIt() {
        // No StandInAir.bringUp and nothing granted. On this first start the screen shows the
        // dialog that asks for access.
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.discover_dialog_request_permissions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
