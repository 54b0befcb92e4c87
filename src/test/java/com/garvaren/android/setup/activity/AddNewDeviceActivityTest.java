/*
 * Drives the pairing screen two ways: from hand-built intents that must add no pairing fragment,
 * and through pair(), which picks a device in the device list's add dialog, builds the started
 * intent into a real AddNewDeviceActivity, waits for pairing to succeed and checks what
 * DeviceDatabase stored. Each pair() call returns to the same list screen, so a second device can
 * be paired from it.
 */
package com.garvaren.android.setup.activity;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilix.sync.setup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.keys.FreshStatics;
import core.DeviceDatabase;
import standin.StandInAir;
import standin.StandInTentacle;

@RunWith(RobolectricTestRunner.class)
public class AddNewDeviceActivityTest {
    /**
     * Extra keys are this prefix plus a suffix such as DEVICE_ADDRESS, the same keys the list
     * screen sends.
     */
    private static final String EXTRA = "com.garvaren.android.setup.TENTACLE_";

    /** V1's BLE manager (the pairing screen's) starts afresh in each test, as in a new app process. */
    @Before
    public void freshBleManager() throws Exception {
        FreshStatics.reset();
    }

    /** Picks the device in the list's add dialog, pairs it on the screen that opens, returns to the list. */
    private void pair(DeviceListActivity list, StandInTentacle device, String tag) throws Exception {
        // The flags are set before the device goes on air, so the next scan already sees it ready
        // to pair.
        device.paired = false;
        device.linkMode = true;
        StandInAir.add(device);
        idle(1000);
        list.findViewById(R.id.addDeviceButton).performClick();
        idle(1000);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.bleDeviceListView);
        // Position 0 is clicked, so the device being paired must be the first row in the dialog.
        items.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Robolectric only records started intents, so the recorded one is built into the pairing
        // screen here.
        ActivityController<AddNewDeviceActivity> screen = Robolectric.buildActivity(AddNewDeviceActivity.class, intent).setup();
        AddNewDeviceActivity activity = screen.get();
        assertEquals(device.name, activity.binding.nameView.getText().toString());
        // The fragment tag depends on the device type, as the two calls in the last test show.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        // Four idle seconds let the pairing exchange run to its success text.
        idle(4000);
        TextView hint = activity.findViewById(R.id.add_new_device_text_hint);
        assertEquals("SUCCESS!", hint.getText().toString());
        Thread.sleep(2500); // the screen lets the connection go 2 s after success, on a timer thread
        idle(1000);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), back.getComponent().getClassName());
        // The screen is paused and stopped before the stored shared secret and type are compared
        // with the device's own.
        screen.pause().stop();
        assertArrayEquals(device.sharedSecret, DeviceDatabase.getInstance().getEntry(device.address).sharedSecret);
        assertEquals(device.productId, DeviceDatabase.getInstance().getEntry(device.address).type);
    }

    @Test
    public void typeZeroOrMissingExtrasAddNoPairingScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNewDeviceActivity.class)
                .putExtra(EXTRA + "DEVICE_ADDRESS", "C0:FF:EE:00:00:13").putExtra(EXTRA + "DEVICE_NAME", "OTC")
                .putExtra(EXTRA + "PROTOCOL_VERSION_NUMBER_EXTRA", (short) 1).putExtra(EXTRA + "DEVICE_TYPE", 0);
        // The copy keeps the first intent's address intact while this one loses it.
        Intent noAddress = new Intent(intent);
        noAddress.removeExtra(EXTRA + "DEVICE_ADDRESS");
        for (Intent start : new Intent[]{intent, noAddress}) {
            ActivityController<AddNewDeviceActivity> screen = Robolectric.buildActivity(AddNewDeviceActivity.class, start).setup();
            assertEquals("OTC", screen.get().binding.nameView.getText().toString());
            // Type 0, with or without an address, still shows the name but adds no fragment, and
            // the screen is finishing once stopped.
            assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
            screen.pause().stop();
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void pairsSyncEAndTrackEPickedInTheListsAddDialog() throws Exception {
        // The air starts empty, and each pair() call puts its own device on it.
        StandInAir.bringUp();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        pair(list, new StandInTentacle(StandInTentacle.SYNC_E, "New Sync E", "C0:FF:EE:00:00:11"), "ADD NEW SYNC E");
        pair(list, new StandInTentacle(StandInTentacle.TRACK_E, "New Track E", "C0:FF:EE:00:00:12"), "ADD NEW TRACK E");
        idle(1000);
        ListView rows = list.findViewById(R.id.deviceList);
        // Both paired devices end up as rows of the list.
        assertEquals(2, rows.getCount());
    }
}
