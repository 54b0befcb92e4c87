/*
 * Runs the device list screen against StandInAir: open() puts the given StandInTentacles on air
 * before the activity starts, and the helpers find rows, detail lines, the toolbar title and
 * dialog text by their shown strings. Tests change a device's fields, idle so the next
 * advertisement reaches the screen, then assert on rows, toasts, dialogs and the activities the
 * screen starts. Further tests cover permission requests, Bluetooth and location being off, the
 * USB entry and the scan service's foreground notification.
 */
package com.garvaren.android.setup.activity;

import static com.garvaren.android.setup.activity.Screens.idle;
import static com.garvaren.android.setup.activity.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.service.BleScanService;
import com.garvaren.android.setup.view.RecordButtonView;
import com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import core.DeviceDatabase;
import core.WirelessSyncError;
import standin.StandInAir;
import standin.StandInTentacle;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private static final String PKG = "com.garvaren.android.setup.activity.";
    /**
     * JUnit builds a new test instance per test, so these devices start fresh each time; their
     * addresses reappear in intent extras and database lookups.
     */
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01");
    private final StandInTentacle trackA = new StandInTentacle(StandInTentacle.TRACK_E, "Track A", "C0:FF:EE:00:00:02");
    private final StandInTentacle trackB = new StandInTentacle(StandInTentacle.TRACK_E, "Track B", "C0:FF:EE:00:00:03");
    private DeviceListActivity activity;

    /**
     * Devices go on air before the activity is built, so its first scan already sees them; the
     * idle lets their advertisements reach the rows.
     */
    private void open(StandInTentacle... devices) {
        StandInAir.bringUp(devices);
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(1000);
    }

    /**
     * Only children currently laid out are searched; a name with no row gives null, which the
     * removal check relies on.
     */
    private View row(String name) {
        ListView list = activity.findViewById(R.id.deviceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Fails with a NullPointerException when no row has that name.
     */
    private String details(String name) {
        return ((TextView) row(name).findViewById(R.id.deviceDetails)).getText().toString();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Dialogs without a message view, such as list dialogs, read as an empty string.
     */
    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Matches each adapter item against the label and clicks that item's child view; a missing
     * label fails the test instead of clicking another row.
     */
    private static void clickDialogItem(String label) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.bleDeviceListView);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(label)) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void listShowsLiveStateOpensDeviceScreensAndForgetsDevices() {
        open(syncE, trackA);
        // A fresh device shows a timecode under ten seconds, 25.00 fps and 80% battery, separated
        // by two spaces.
        assertTrue(details("Sync E").matches("00:00:0\\d:\\d\\d  25.00  80%"));
        trackA.battery = 40;
        trackA.setRecording(true);
        idle(1000);
        // The battery and recording change show on the next refresh, recording as a trailing REC.
        assertTrue(details("Track A").endsWith("40%  REC"));

        // Each tap restarts the list's refresh pulse (true once per 32 ticks of 26 ms), none adds one.
        int[] pulses = {0};
        new ViewModelProvider(activity).get(DeviceListActivityViewModel.class).getRecordingActiveLive()
                .observeForever(on -> pulses[0] += on ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            row("Sync E").performClick();
        }
        // 2496 ms is three pulse periods of 32 × 26 ms, so at most four pulses are allowed; taps
        // that each added a pulse would push the count past that.
        idle(32 * 26 * 3);
        assertTrue(pulses[0] <= 4);
        Intent syncEScreen = shadowOf(activity).getNextStartedActivity();
        // The three taps may each start the screen; the extra ones are cleared so the next read
        // returns the Track A screen.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(PKG + "SyncEActivity", syncEScreen.getComponent().getClassName());
        // A Bluetooth row sends USB_SELECTED 1, while the USB entry sends 0 further down.
        assertEquals(1, syncEScreen.getIntExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1));
        // Device type 1 matches the SYNC_E product id.
        assertEquals(1, syncEScreen.getIntExtra("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", -1));
        assertEquals("C0:FF:EE:00:00:01", syncEScreen.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS"));
        row("Track A").performClick();
        Intent trackEScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(PKG + "TrackEActivity", trackEScreen.getComponent().getClassName());
        // The battery level set above travels as a short extra.
        assertEquals((short) 40, trackEScreen.getShortExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short) 0));

        // Back from a device screen with the disconnect result: a toast names the device.
        shadowOf(activity).receiveResult(trackEScreen, DeviceListActivity.RESULT_CANCELED,
                new Intent("intent.action.disconnect").putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", "Track A"));
        assertEquals("Disconnected from Track A", ShadowToast.getTextOfLatestToast());

        // Out of range: shown so, and a tap only tells.
        StandInAir.remove(syncE);
        // Seven seconds without advertisements mark the row as out of range.
        idle(7000);
        assertEquals("not in range", details("Sync E"));
        row("Sync E").performClick();
        // An out-of-range row starts no screen and only shows a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This device is out of range", ShadowToast.getTextOfLatestToast());

        // A long press asks to remove the device by name; confirming deletes both its database
        // entry and its row.
        row("Track A").performLongClick();
        idle(0);
        assertEquals("Remove Track A?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(DeviceDatabase.getInstance().getEntry("C0:FF:EE:00:00:02"));
        assertNull(row("Track A"));
    }

    @Test
    public void addDeviceListsUnpairedDevicesAndStartsPairing() {
        open(syncE);
        // Track B goes on air only after the list is open, and is then picked from the add dialog.
        StandInAir.add(trackB);
        idle(1000);
        activity.findViewById(R.id.addDeviceButton).performClick();
        idle(1000);
        clickDialogItem("Track B");
        Intent pairing = shadowOf(activity).getNextStartedActivity();
        assertEquals(PKG + "AddNewDeviceActivity", pairing.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:03", pairing.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS"));
        // Type 2 is the TRACK_E product id, and the protocol version extra is 1.
        assertEquals(2, pairing.getIntExtra("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", -1));
        assertEquals("Track B", pairing.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME"));
        assertEquals((short) 1, pairing.getShortExtra("com.garvaren.android.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", (short) -1));
    }

    @Test
    public void toolbarWarnsOfRedModeMixedFrameRatesAndDevicesOutOfSync() {
        open(syncE, trackA);
        idle(1000);
        // Both devices start out of green mode at the same 25 fps and timecode, so only the
        // green-mode warning applies.
        assertEquals("Not all devices are in green mode", title());
        syncE.greenMode = trackA.greenMode = true;
        syncE.fps = 30;
        idle(1000);
        // Once both are green, 30 fps against 25 fps sets this title.
        assertEquals("Devices run at different frame rates", title());
        syncE.fps = 25;
        syncE.setTimecode(1, 0, 0, 0);
        idle(1000);
        // Same rate and green mode, but the timecodes lie an hour apart.
        assertEquals("Devices are not in sync", title());
        syncE.setTimecode(2, 0, 0, 0);
        trackA.setTimecode(2, 0, 0, 0);
        idle(1000);
        // Equal timecodes, rates and green mode bring back the plain title.
        assertEquals("Sync Setup", title());
        // One device alone never warns.
        StandInAir.remove(trackA);
        // Track A leaves the air and turns red, yet the one remaining device keeps the plain
        // title.
        trackA.greenMode = false;
        idle(4000);
        assertEquals("Sync Setup", title());
    }

    @Test
    public void wirelessSyncTapFollowsTheGreenMasterAndTheSyncAllDialogSetsTheRate() {
        // Sync E is the only green device and runs at 30 fps, while Track B starts five hours off
        // at 25 fps.
        syncE.greenMode = true;
        syncE.fps = 30;
        trackB.setTimecode(5, 0, 0, 0);
        open(syncE, trackA, trackB);
        // A zero-length press counts as a tap on the sync button.
        press(activity.findViewById(R.id.syncButton), 0);
        idle(1000);
        assertTrue(ShadowToast.showedToast("Preparing devices for wireless sync\u2026"));
        // The preparing toast comes first and the done toast last.
        assertEquals("Wireless sync done", ShadowToast.getTextOfLatestToast());
        // Both followers take green mode, Track B also takes the 30 fps rate, and it reports sync
        // status 3.
        assertTrue(trackA.greenMode && trackB.greenMode && trackB.fps == 30 && trackB.wirelessSyncStatus == 3);
        assertEquals("Sync Setup", title());
        // Identical detail lines show that Track B now runs the same timecode and rate as Sync E.
        assertEquals(details("Sync E"), details("Track B"));

        activity.findViewById(R.id.wirelessSyncAllButton).performClick();
        idle(0);
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 4 in the rate dialog is the entry the next lines show as 30 fps drop frame on
        // every device.
        rates.getListView().performItemClick(null, 4, 4);
        idle(1000);
        assertTrue(syncE.dropFrame && trackA.dropFrame && trackB.dropFrame && trackB.fps == 30);
        // Drop-frame timecodes show a semicolon before the frame.
        assertTrue(details("Track A").contains(";"));
        assertEquals(details("Sync E"), details("Track A"));
    }

    @Test
    public void safeModeActsOnHoldRecordsAllTrackEsAndEachRecordButtonTogglesItsOwn() {
        // Safe mode: the settings' tap box (checked at first, as the list starts) unchecked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference tap = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference(Prefs.KEY_SYNC_ENABLED);
        // The tap box starts checked, and one click clears it before the list opens.
        assertTrue(tap.isChecked());
        tap.performClick();
        open(syncE, trackA, trackB);
        // With the box cleared, a 200 ms press on the sync button only asks for a hold.
        press(activity.findViewById(R.id.syncButton), 200);
        assertEquals("Hold the button to confirm", ShadowToast.getTextOfLatestToast());
        // An 1100 ms hold on the secondary button starts recording, state 4, on both TRACK_E
        // devices.
        press(activity.findViewById(R.id.secondaryButton), 1100);
        idle(1000);
        assertTrue(trackA.state == 4 && trackB.state == 4);
        assertTrue(details("Track B").endsWith("REC"));

        RecordButtonView recordButton = row("Track A").findViewById(R.id.recordButton);
        press(recordButton.findViewById(R.id.buttonElement), 0);
        // The tapped button shows a transition until the device reports back.
        assertTrue(recordButton.isTransitioning());
        idle(1000);
        // Only Track A stops, to state 3, while Track B keeps recording.
        assertTrue(trackA.state == 3 && trackB.state == 4);
        assertFalse(recordButton.isTransitioning() || recordButton.isRecording());

        // A recording Track E keeps a wireless sync from starting.
        press(activity.findViewById(R.id.syncButton), 1100);
        // The blocking dialog names the device that is still recording.
        assertEquals("Stop recording first on: Track B", dialogText());
    }

    @Test
    public void aRecordButtonTellsItsClickListenerOfATap() {
        open(trackA);
        RecordButtonView recordButton = row("Track A").findViewById(R.id.recordButton);
        View[] clicked = {null};
        recordButton.setOnClickListener(view -> clicked[0] = view);
        press(recordButton.findViewById(R.id.buttonElement), 0);
        // The listener receives the RecordButtonView itself, though the press landed on its inner
        // element.
        assertSame(recordButton, clicked[0]);
    }

    @Test
    public void wirelessSyncErrorsShowTheirToastOrDialog() {
        // An unpaired Track A makes the sync fail with the verification dialog that names it.
        trackA.paired = false;
        open(syncE, trackA);
        DeviceListActivityViewModel viewModel = new ViewModelProvider(activity).get(DeviceListActivityViewModel.class);
        viewModel.startWirelessSyncAll();
        idle(1000);
        assertEquals("The connection could not be verified: Track A. Please add the device again.", dialogText());
        String[] shown = {"No active devices to sync", "Something went wrong. Please try again.",
                "The master device is out of range", "Wireless sync needs newer firmware on: X", "No answer from: X",
                "The connection to a device failed. Please try again.",
                "The connection could not be verified: X. Please add the device again.", "Stop recording first on: X"};
        // Codes 1 to 8 map in order to the texts above; codes 1 and 3 show a toast, the others a
        // dialog.
        for (int code = 1; code <= 8; code++) {
            viewModel.onWirelessSyncFailed(new WirelessSyncError(code, "X"));
            idle(0);
            assertEquals(shown[code - 1], code == 1 || code == 3 ? ShadowToast.getTextOfLatestToast() : dialogText());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        viewModel.onWirelessSyncFailed(new WirelessSyncError(4, "X"));
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void usbEntryOpensTheSyncEScreenOverUsbAndIsRemovedOnHold() {
        open(syncE);
        View usb = activity.findViewById(R.id.usbDeviceButton);
        // The USB entry stays hidden until the USB item is chosen in the add dialog.
        assertEquals(View.GONE, usb.getVisibility());
        activity.findViewById(R.id.addDeviceButton).performClick();
        idle(1000);
        clickDialogItem("USB Tentacle");
        idle(0);
        assertEquals(View.VISIBLE, usb.getVisibility());
        press(usb, 0);
        // With no USB device attached, a tap only shows a toast.
        assertEquals("No USB Tentacle attached", ShadowToast.getTextOfLatestToast());

        UsbDevice tentacle = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x16D0, 1, 0, 0, 0, "Tentacle", "Sync E", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The device is registered with the UsbManager shadow as permitted, then announced by the
        // attach broadcast.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tentacle, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tentacle));
        idle(0);
        assertEquals("USB Tentacle attached", ShadowToast.getTextOfLatestToast());
        // The attach also enables the USB control.
        assertTrue(activity.findViewById(R.id.usbControlPrimary).isEnabled());
        press(usb, 0);
        Intent overUsb = shadowOf(activity).getNextStartedActivity();
        assertEquals(PKG + "SyncEActivity", overUsb.getComponent().getClassName());
        // USB_SELECTED 0 marks the USB connection, against 1 for Bluetooth rows.
        assertEquals(0, overUsb.getIntExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1));

        // A 500 ms hold on the USB entry asks to remove it, and confirming hides the entry again.
        press(usb, 500);
        assertEquals("Remove USB Tentacle?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(View.GONE, usb.getVisibility());
    }

    @Test
    public void firstStartAsksForAccessAndStartsScanningWhenGranted() {
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(0);
        // On a first start the last request recorded carries code 4, and the location explanation
        // dialog is shown.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Android needs location access to find Bluetooth devices nearby. Please allow it on the next screen.", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        // Dismissing the explanation requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Each denied result, told apart by its request code, shows its own explanation dialog.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without location access no devices can be found.", dialogText());
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without access to nearby devices no devices can be found or set up. You can allow it in the app settings.", dialogText());

        // Granted: App.reset() starts the scan service, which scans.
        StandInAir.bringUp();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Scans still active from earlier starts are stopped, so the count below sees only the
        // scan started by the grant.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().forEach(scan -> adapter.getBluetoothLeScanner().stopScan(scan.scanCallback()));
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        // Exactly one scan runs after the grant.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // A scan failure shows its error code in a toast.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback().onScanFailed(2);
        assertEquals("Looking for Tentacles failed (Bluetooth error 2)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAndLocationOffAreOfferedSettingsOpenAndBackTwiceExits() {
        StandInAir.bringUp(syncE);
        // Bluetooth and location are both off before the list opens, so the first activity started
        // is the Bluetooth enable request.
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(0);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Declining that request shows why Bluetooth is needed.
        shadowOf(activity).receiveResult(enable, DeviceListActivity.RESULT_CANCELED, null);
        idle(0);
        assertEquals("Without Bluetooth no devices can be found or set up.", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // The location-service alert was opened under it.
        AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing()).reduce((a, b) -> b).get();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.settingsButton).performClick();
        // The settings button starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press only warns, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanServiceRunsInTheForegroundWithStopAndOpensTheList() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BleScanService.class);
        // startCommand puts the service in the foreground with a notification titled for the
        // search, a Stop action and a content intent that opens the list.
        ServiceController<BleScanService> controller = Robolectric.buildService(BleScanService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Looking for Tentacles", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        StandInAir.bringUp(syncE);
        idle(1000);
        // The service's own scan stores Sync E's connectable advertisement in DeviceDatabase.
        assertTrue(DeviceDatabase.getDevice("C0:FF:EE:00:00:01").getAdvertisement().isConnectable());

        // The stop action stops the service without posting a new notification.
        controller.withIntent(new Intent(start).setAction("TENTACLE_SETUP_SCAN_SERVICE_STOP_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertSame(notification, shadowOf(controller.get()).getLastForegroundNotification());
        // Stop ends the scan until the service is started again.
        BluetoothAdapter adapter = ((BluetoothManager) controller.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // App.reset() starts a single scan again.
        App.getInstance().reset();
        idle(0);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
