/*
 * Robolectric tests of AddNewDeviceActivity. Before each test, FreshStatics.reset clears shared
 * state so devices and records from earlier tests don't carry over. open() brings up StandInAir
 * and adds each device unpaired and in link mode. It opens DeviceListActivity so the devices are
 * heard, then starts the add screen with their addresses as a string-list extra. The tests check
 * pairing of every device in turn, a failure when a device never exchanges keys, and closing at
 * once when no addresses are given.
 */
package com.garvaren.android.setup.ui.addDevice;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import app.keys.FreshStatics;
import core.DeviceDatabase;
import standin.StandInAir;
import standin.StandInTentacle;

/** V3's add-device screen, started with the addresses of devices V3's list hears. */
@RunWith(RobolectricTestRunner.class)
public class AddNewDeviceActivityTest {
    private final StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "New Sync E", "C0:FF:EE:00:00:21");
    private final StandInTentacle trackE = new StandInTentacle(StandInTentacle.TRACK_E, "New Track E", "C0:FF:EE:00:00:22");

    @Before
    public void fresh() throws Exception {
        FreshStatics.reset();
    }

    private ActivityController<AddNewDeviceActivity> open(StandInTentacle... devices) {
        StandInAir.bringUp();
        ArrayList<String> addresses = new ArrayList<>();
        for (StandInTentacle device : devices) {
            // Unpaired and in link mode is what lets the add screen exchange keys with the device.
            device.paired = false;
            device.linkMode = true;
            StandInAir.add(device);
            addresses.add(device.address);
        }
        // Opening the list first, followed by an idle, lets it hear the devices before the add
        // screen is started.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        idle(1000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNewDeviceActivity.class)
                .putStringArrayListExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", addresses);
        return Robolectric.buildActivity(AddNewDeviceActivity.class, intent).setup();
    }

    @Test
    public void addsEachDeviceInTurnThenCloses() throws Exception {
        AddNewDeviceActivity activity = open(syncE, trackE).get();
        // The title is expected to join the device names with a comma and a space.
        assertEquals("New Sync E, New Track E", ((TextView) activity.findViewById(R.id.add_device_title)).getText().toString());
        assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.add_device_search_animation)).getDrawable()).isRunning());
        // Waits up to 8 × 3000 for both devices to pair, stopping early once the screen finishes.
        for (int i = 0; i < 8 && !activity.isFinishing(); i++) {
            idle(3000);
        }
        assertTrue(activity.isFinishing());
        for (StandInTentacle device : Arrays.asList(syncE, trackE)) {
            // Each device's shared secret must be stored in DeviceDatabase under its address.
            assertArrayEquals(device.sharedSecret, DeviceDatabase.getInstance().getEntry(device.address).sharedSecret);
            try (Cursor c = activity.getContentResolver().query(
                    Uri.parse("content://com.belrilix.sync.setup.provider/devices/" + device.address), null, null, null, null)) {
                c.moveToFirst(); // V3's provider gives the product type stored at pairing
                // The deviceType column must equal the device's productId.
                assertEquals(device.productId, c.getInt(c.getColumnIndexOrThrow("deviceType")));
            }
        }
    }

    @Test
    public void oneDeviceShowsItsIconAndAFailure() {
        ActivityController<AddNewDeviceActivity> screen = open(trackE);
        // Turned off after open(), so the screen connects but no key exchange takes place.
        trackE.linkMode = false; // never put in link mode: connected, no key exchange, then gone
        idle(2000);
        // Switching the device off after the connect makes the attempt end in failure.
        StandInAir.switchOff(trackE);
        idle(1000);
        AddNewDeviceActivity activity = screen.get();
        assertEquals("New Track E", ((TextView) activity.findViewById(R.id.add_device_title)).getText().toString());
        assertEquals(R.drawable.v3_product_track_e,
                shadowOf(((ImageView) activity.findViewById(R.id.add_device_icon)).getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_device_status).getVisibility());
        assertEquals("Could not add the device. Please try again.",
                ((TextView) activity.findViewById(R.id.add_device_subtitle)).getText().toString());
        // A failed attempt must leave no DeviceDatabase entry, and the screen must stay open with
        // the message.
        assertNull(DeviceDatabase.getInstance().getEntry(trackE.address));
        // The screen is paused and stopped here because it did not finish on its own.
        screen.pause().stop();
    }

    @Test
    public void noAddressesCloseTheScreen() {
        StandInAir.bringUp();
        // Without the address extra the screen must finish during setup.
        assertTrue(Robolectric.buildActivity(AddNewDeviceActivity.class).setup().get().isFinishing());
    }
}
