package com.belrilix.sync.setup.fragment;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.keys.DeviceModel;
import app.keys.FreshStatics;
import app.keys.KeyHolder;
import standin.StandInBleTentacle;
import timecode.sync.DeviceDatabase;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.activity.AddNewTentacleActivity;
import com.belrilix.sync.setup.activity.BluetoothTentaclesActivity;
import com.belrilix.sync.setup.activity.MainActivity;
import com.belrilix.sync.setup.activity.StartScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The V1 Bluetooth jobs, from the start screen's Bluetooth choice, against stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTentaclesListFragmentTest {

    private Application app;
    private StandInBleTentacle a, b;
    /**
     * The list screen from the latest openList. Rows and the sync button are looked up through it.
     */
    private BluetoothTentaclesActivity list;

    @Before
    public void setUp() throws Exception {
        // Runs first, before any screen exists in this test.
        FreshStatics.reset(BluetoothTentaclesListFragment.class);
        app = RuntimeEnvironment.getApplication();
        // The enabled adapter, granted fine location and enabled GPS provider let the Bluetooth
        // choice open the list directly in openList.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a = device("Tentacle A", "D0:0B:1E:00:00:0A", true);
        b = device("Tentacle B", "D0:0B:1E:00:00:0B", true);
    }

    private StandInBleTentacle device(String name, String address, boolean paired) {
        StandInBleTentacle device = new StandInBleTentacle(app, name, address);
        device.greenMode = true;
        // Only paired devices get a pairing record, stamped with the current time. Unpaired ones
        // are what the adding test pairs or fails to pair.
        if (paired) device.pairedEarlier(System.currentTimeMillis());
        return device.powerOn();
    }

    private void openList() {
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the one-time support notice
        start.findViewById(R.id.selectBluetoothButton).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        // Fails early if the Bluetooth choice led anywhere other than the list screen, for example
        // because a permission or provider check stopped it.
        assertEquals(BluetoothTentaclesActivity.class.getName(), next.getComponent().getClassName());
        list = Robolectric.buildActivity(BluetoothTentaclesActivity.class, next).setup().get();
        idle(1000);
    }

    private ListView listView() {
        return ((BluetoothTentaclesListFragment) list.getFragmentManager().findFragmentById(R.id.bluetoothTentaclesFrag)).getListView();
    }

    /**
     * Searches only the ListView's current child views, matching the exact name label. It returns
     * null when no row carries the name, which the removal tests rely on.
     */
    private View row(String name) {
        ListView rows = listView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.bleDeviceNameListItem);
            if (label != null && label.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        return null;
    }

    private String text(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    /**
     * A visible warning icon stores its drawable resource id as a tag under warning_tag, so the
     * result can be compared directly with R.drawable ids. A hidden icon gives 0.
     */
    private int warning(String name) {
        View icon = row(name).findViewById(R.id.bleWarningListItem);
        return icon.getVisibility() == View.VISIBLE ? (int) icon.getTag(R.string.warning_tag) : 0;
    }

    private static int resource(View image) {
        // Robolectric's drawable shadow reports the resource id the drawable was loaded from,
        // which lets images be checked by resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private void touch(String name, int action) {
        // The event uses down time 0, the current uptime, and a point at (1, 1). It is dispatched
        // straight to the row view, not through the ListView.
        row(name).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private void tap(String name) {
        // Down followed at once by up counts as a tap. The hold tests put idle(1200) between the
        // two instead, which brings up the removal question.
        touch(name, MotionEvent.ACTION_DOWN);
        touch(name, MotionEvent.ACTION_UP);
        idle(100);
    }

    @Test
    public void listShowsStoredAndLiveDevicesWithTheirWarnings() {
        // A is set one second before midnight, so its displayed timecode has rolled over to 00 by
        // the time the row is checked, with any frame count accepted. B is set ten hours apart
        // from A.
        a.setTimecode(23, 59, 59, 0);
        b.setTimecode(10, 0, 0, 0);
        // Tentacle C exists only in the database, last seen 7,200,000 ms earlier, which is 2
        // hours. That gives the expected Last seen 2 hours ago text.
        new DeviceDatabase(app).insertDevice(record("Tentacle C", "D0:0B:1E:00:00:0C", System.currentTimeMillis() - 7_200_000));
        openList();
        assertTrue(text("Tentacle A", R.id.bleTimeCodeListItem).matches("00:00:00:\\d\\d"));
        assertEquals("Mic 25.00", text("Tentacle A", R.id.bleMicLevelAndFrameRateListItem));
        assertEquals(app.getColor(R.color.tentacleGreen), // running: primary
                ((TextView) row("Tentacle A").findViewById(R.id.bleTimeCodeListItem)).getCurrentTextColor());
        assertEquals(R.drawable.battery_80, resource(row("Tentacle A").findViewById(R.id.bleBatteryLevelSign)));
        // The row's icon, battery image and text color are all checked against fixed resource ids.
        assertEquals(R.drawable.render_top_red, resource(row("Tentacle A").findViewById(R.id.bleDeviceIconListItem)));
        assertEquals("Last seen 2 hours ago", text("Tentacle C", R.id.bleTimeCodeListItem));
        // Two running devices ten hours apart: once the scan has settled, every row warns.
        idle(3000);
        assertEquals(R.drawable.sync_warning, warning("Tentacle B"));
        // Changing B's frame rate while the list runs should move A's warning from sync to frame
        // rate, and B's row should show its new rate.
        b.fps = 30;
        idle(500);
        assertEquals(R.drawable.frame_rate_warning, warning("Tentacle A"));
        assertEquals("Mic 30.00", text("Tentacle B", R.id.bleMicLevelAndFrameRateListItem));
    }

    private static DeviceDatabase.DeviceRecord record(String name, String address, long lastSeen) {
        DeviceDatabase.DeviceRecord record = new DeviceDatabase.DeviceRecord(lastSeen, 4);
        record.name = name;
        record.identifier = address;
        return record;
    }

    @Test
    public void tapOpensTheDeviceScreenOrTellsWhyNot() {
        new DeviceDatabase(app).insertDevice(record("Tentacle C", "D0:0B:1E:00:00:0C", System.currentTimeMillis() - 60_000));
        openList();
        tap("Tentacle A");
        // getNextStartedActivity removes the intent it returns from the shadow's queue. That is
        // why the later null check sees only what the B and C taps started.
        Intent main = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Tentacle A", main.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME"));
        assertEquals(a.address, main.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS"));
        assertEquals(DeviceModel.RED_TENTACLE, main.getSerializableExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ICON"));
        assertEquals(80, main.getIntExtra("com.belrilix.sync.setup.TENTACLE_BATTERY_LEVEL", 0));
        assertEquals(25, main.getIntExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_RATE", 0));
        assertTrue(main.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_MODE", false));
        // The extras carry what the list knew about A when it was tapped: name, address, model,
        // battery, frame rate, mode and protocol version.
        assertEquals(1, main.getIntExtra("com.belrilix.sync.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", 0));

        // B stays visible but refuses connections, so the tap ends in the not-connectible toast.
        b.connectable = false;
        idle(500);
        tap("Tentacle B");
        assertEquals("Device is not connectible.\nIs someone else using it?", ShadowToast.getTextOfLatestToast());
        tap("Tentacle C");
        assertEquals("Device is out of range.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void holdAndRemoveForgetsTheDevice() {
        openList();
        // Holding the row for 1200 ms before lifting brings up the removal question for that
        // device.
        touch("Tentacle B", MotionEvent.ACTION_DOWN);
        idle(1200);
        touch("Tentacle B", MotionEvent.ACTION_UP);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove Tentacle B?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Confirming must remove the device from both the database and the list, while A is left
        // alone.
        assertNull(new DeviceDatabase(app).findDevice(b.address));
        assertNull(row("Tentacle B"));
        assertNotNull(row("Tentacle A"));
    }

    @Test
    public void addingPairsANewDeviceAndAFailedLinkSaysSo() throws Exception {
        StandInBleTentacle d = device("Tentacle D", "D0:0B:1E:00:00:0D", false);
        // Only D is put in link mode. It starts with a weak signal of -80 so that the signal image
        // can be seen changing.
        d.linkMode = true;
        d.rssi = -80;
        openList();
        // The add control is the one child of the list view that is a Button, so every Button
        // child in the list is clicked.
        for (int i = 0; i < listView().getChildCount(); i++) {
            if (listView().getChildAt(i) instanceof Button) listView().getChildAt(i).performClick();
        }
        idle(600);
        ListView found = ((DiscoverDevicesDialogFragment) list.getFragmentManager().findFragmentByTag("BLEDialog"))
                .getDialog().findViewById(R.id.bleDeviceListView);
        // The discovery dialog is expected to list exactly one device, D, and clicking it starts
        // the adding screen with D's address.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(d.address, add.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS"));

        AddNewTentacleActivity adding = Robolectric.buildActivity(AddNewTentacleActivity.class, add).setup().get();
        idle(500);
        View signal = adding.findViewById(R.id.new_tentacle_signal_strength_image);
        // At -80 the adding screen shows the very-low signal image.
        assertEquals(R.drawable.big_sign_rssi_very_low, resource(signal));
        // Raising the signal to -60 is what lets the adding screen connect and exchange the key.
        d.rssi = -60; // moved close: connects and exchanges the key
        idle(4000);
        assertEquals(R.drawable.big_sign_rssi_high, resource(signal));
        assertEquals("SUCCESS!", ((TextView) adding.findViewById(R.id.add_new_device_text_hint)).getText().toString());
        assertArrayEquals(d.sharedSecret, new DeviceDatabase(app).findDevice(d.address).sharedSecret);
        Thread.sleep(2300); // the link is closed by a Timer, 2 s after success
        idle(500);
        // After success the adding screen returns to the list, where D now appears with a running
        // timecode.
        Intent back = shadowOf(adding).getNextStartedActivity();
        assertEquals(BluetoothTentaclesActivity.class.getName(), back.getComponent().getClassName());
        idle(1000);
        assertTrue(text("Tentacle D", R.id.bleTimeCodeListItem).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d"));

        StandInBleTentacle e = device("Tentacle E", "D0:0B:1E:00:00:0E", false); // never put in link mode
        // E's adding screen is started from a bare intent with only the address, skipping
        // discovery, since E is never in link mode.
        adding = Robolectric.buildActivity(AddNewTentacleActivity.class,
                new Intent().putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", e.address)).setup().get();
        idle(2000);
        // Powering E off part way through must end in the Adding Failed dialog, with nothing
        // stored for E.
        e.powerOff();
        idle(500);
        assertEquals("Adding Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(new DeviceDatabase(app).findDevice(e.address));
    }

    @Test
    public void theListsPollingEndsWithItsScreen() {
        openList();
        BluetoothTentaclesListFragment old = (BluetoothTentaclesListFragment) list.getFragmentManager().findFragmentById(R.id.bluetoothTentaclesFrag);
        // Recreating the screen is followed by a single idle(0) so its teardown runs. The old
        // fragment must then have no pollRunnable left queued on its pollHandler.
        list.recreate(); // turned
        idle(0);
        assertFalse(old.pollHandler.hasCallbacks(old.pollRunnable));
    }

    /** Runs the main looper task by task until the condition holds. */
    private static void step(BooleanSupplier condition) {
        // Runs one main-looper task at a time, so the test can act between two precise steps of
        // the sync exchange. It gives up after 100,000 tasks, and the assertion then fails the
        // test.
        for (int i = 0; i < 100_000 && !condition.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void devicesRemovedDuringTheWirelessSyncAreLetGo() {
        openList();
        // Both rows are held, but only A's question is shown at first. Confirming it brings up
        // B's.
        for (String name : new String[]{"Tentacle A", "Tentacle B"}) { // B's question waits for A's
            touch(name, MotionEvent.ACTION_DOWN);
            idle(1200);
            touch(name, MotionEvent.ACTION_UP);
        }
        AlertDialog removeA = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove Tentacle A?", shadowOf(removeA).getTitle().toString());
        List<Byte> updates = new ArrayList<>();
        startWirelessSync();
        // The receiver is registered after the sync has started but before any stepping. It
        // records every update type byte the sync broadcasts, with 0 when the extra is missing.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE", (byte) 0));
            }
        }, new IntentFilter("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        // A is removed after the list asked it to verify the session, before its answer (55).
        step(() -> updates.contains((byte) 19));
        removeA.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Forgetting A also emptied the manager's known devices, so this run stops at B. Once
        // more, and B is removed after it took the sync command, before its answer (64).
        AlertDialog removeB = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove Tentacle B?", shadowOf(removeB).getTitle().toString());
        startWirelessSync();
        step(() -> b.wirelessSyncStatus == 1);
        removeB.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Having been removed mid-run, A must be left at status 0. B must still hold the app's key
        // from KeyHolder.
        assertEquals(0, a.wirelessSyncStatus);
        assertEquals(KeyHolder.getKey(), b.syncKey);
        assertNull(row("Tentacle A"));
        assertNull(row("Tentacle B"));
    }

    private void startWirelessSync() {
        // Opens the sync dialog and presses its start button with whatever timecode the dialog
        // already holds.
        list.findViewById(R.id.wireless_sync_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.start_wireless_sync_button).performClick();
    }

    @Test
    public void wirelessSyncBringsEveryNearbyDeviceInSync() {
        StandInBleTentacle old = device("Tentacle F", "D0:0B:1E:00:00:0F", true);
        // F starts at protocol version 0. At first the sync button shows a message naming F
        // instead of the timecode dialog.
        old.protocolVersion = 0;
        openList();
        Button sync = list.findViewById(R.id.wireless_sync_button);
        sync.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Tentacle F"));
        old.protocolVersion = 1; // firmware upgraded
        // After F's upgrade, idle(500) lets the list pick up the new version, so the next click
        // opens the timecode dialog.
        idle(500);

        sync.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText hours = dialog.findViewById(R.id.tc_edit_text_hours);
        hours.performClick();
        // An hours value of 25 is rejected with a toast, and the same dialog and fields stay in
        // use for the valid entry.
        hours.setText("25");
        dialog.findViewById(R.id.start_wireless_sync_button).performClick();
        assertEquals("Invalid timecode!", ShadowToast.getTextOfLatestToast());
        hours.setText("10");
        ((EditText) dialog.findViewById(R.id.tc_edit_text_minutes)).setText("20");
        ((EditText) dialog.findViewById(R.id.tc_edit_text_seconds)).setText("30");
        ((Spinner) dialog.findViewById(R.id.frameRateSpinner)).setSelection(5);
        dialog.findViewById(R.id.start_wireless_sync_button).performClick();
        assertEquals("Preparing Tentacles for wireless sync...", ShadowToast.getTextOfLatestToast());
        idle(2000);
        for (String name : new String[]{"Tentacle A", "Tentacle B", "Tentacle F"}) {
            // Two seconds after the start, every row, including F, is expected to show Sync Done.
            assertEquals(name, "Sync Done", text(name, R.id.bleTimeCodeListItem));
        }
        idle(5000);
        String time = text("Tentacle A", R.id.bleTimeCodeListItem);
        // After five more seconds all three rows must show exactly the same timecode. The open
        // last seconds digit allows for the time that has passed since 10:20:30.
        assertTrue(time, time.startsWith("10:20:3"));
        assertEquals(time, text("Tentacle B", R.id.bleTimeCodeListItem));
        assertEquals(time, text("Tentacle F", R.id.bleTimeCodeListItem));
        assertEquals("Mic 30.00", text("Tentacle F", R.id.bleMicLevelAndFrameRateListItem));
    }

    @Test
    public void closingTheWirelessSyncDialogStopsItsClock() {
        openList();
        list.findViewById(R.id.wireless_sync_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText hours = dialog.findViewById(R.id.tc_edit_text_hours);
        // The hours field is kept after dismissal, so the test can check that nothing still writes
        // to it once the dialog is closed.
        dialog.dismiss();
        hours.setText("99");
        idle(500);
        // If anything still running had rewritten the field during the idle(500), the text would
        // no longer be 99.
        assertEquals("99", hours.getText().toString());
    }
}
