/*
 * Robolectric tests of SyncBleManager against StandInBleTentacle devices. They cover advertisement
 * broadcasts, the keyed SHAKE128 tag after an authenticated command, whether a write reports that
 * it was sent, and commands from two threads. Each test resets the statics, enables the shadow
 * adapter and takes the manager singleton. It then scans, idles the main looper and reads the
 * broadcasts the application sent.
 */
package app.keys;

import static com.garvaren.android.setup.activity.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import standin.StandInBleTentacle;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class SyncBleManagerTest {
    /**
     * Prefix of every extra key in the manager's broadcasts.
     */
    private static final String EXTRA = "com.belrilix.sync.setup.TENTACLE_";

    private Application app;
    private SyncBleManager manager;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, so the singleton and its pairing state are built anew for each
        // test.
        FreshStatics.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = SyncBleManager.getInstance(app);
    }

    /**
     * Searches from the newest broadcast back. It matches the action by suffix and, unless address
     * is null, the DEVICE_ADDRESS extra; it returns null when none matches.
     */
    private Intent last(String action, String address) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if (intent.getAction().endsWith(action) && (address == null || address.equals(intent.getStringExtra(EXTRA + "DEVICE_ADDRESS")))) return intent;
        }
        return null;
    }

    @Test
    public void advertisementsOfKnownDevicesCarryTheirStateAndUnknownOnesOnlyTheirName() {
        StandInBleTentacle known = new StandInBleTentacle(app, "Known", "D0:0B:1E:00:00:01");
        known.protocolVersion = 2;
        known.battery = 57;
        known.charging = true;
        known.icon = 12;
        known.fps = 30;
        known.ntsc = known.dropFrame = known.greenMode = true;
        known.micMode = 1;
        known.wirelessSyncStatus = 3;
        known.rssi = -61;
        // 1:02:03 and 0 frames; the advertisement must carry these as the first three TIMECODE
        // bytes.
        known.setTimecode(1, 2, 3, 0);
        // Paired with time 0, this makes it a known device; the stranger below is never paired.
        known.pairedEarlier(0).powerOn();
        new StandInBleTentacle(app, "Stranger", "D0:0B:1E:00:00:02").powerOn();
        manager.startScan(app);
        idle(300);

        Intent ad = last("ADVERTISING_UPDATE", known.address);
        byte[] timecode = ad.getByteArrayExtra(EXTRA + "TIMECODE");
        assertArrayEquals(new byte[]{1, 2, 3}, new byte[]{timecode[0], timecode[1], timecode[2]});
        // Byte 5 of the timecode array carries the fps, 30 here.
        assertEquals(30, timecode[5]);
        assertEquals((byte) 0xDE, ad.getByteExtra(EXTRA + "FRAMERATE_RAW", (byte) 0));
        assertEquals(57, ad.getIntExtra(EXTRA + "BATTERY_LEVEL", 0));
        assertTrue(ad.getBooleanExtra(EXTRA + "CHARGING", false));
        assertEquals((byte) 0x90, ad.getByteExtra(EXTRA + "DEVICE_MODE", (byte) 0));
        assertEquals(12, ad.getIntExtra(EXTRA + "DEVICE_ICON", 0));
        assertEquals(3, ad.getIntExtra(EXTRA + "WIRELESS_SYNC", 0));
        assertEquals(2, ad.getByteExtra(EXTRA + "PROTOCOL_VERSION_NUMBER_EXTRA", (byte) 0));
        assertTrue(ad.getBooleanExtra(EXTRA + "CONNECTABLE", false));
        assertEquals(-61, ad.getIntExtra(EXTRA + "RSSI", 0));
        assertEquals("Known", ad.getStringExtra(EXTRA + "DEVICE_NAME"));

        Intent stranger = last("ADVERTISING_UPDATE", "D0:0B:1E:00:00:02");
        assertEquals("Stranger", stranger.getStringExtra(EXTRA + "DEVICE_NAME"));
        // An unknown device gets index 0 and only its name: no TIMECODE array and no BATTERY_LEVEL
        // extra.
        assertEquals(0, stranger.getIntExtra(EXTRA + "DEVICE_INDEX", -1));
        assertNull(stranger.getByteArrayExtra(EXTRA + "TIMECODE"));
        assertFalse(stranger.hasExtra(EXTRA + "BATTERY_LEVEL"));
    }

    @Test
    public void anAuthenticatedCommandIsFollowedByItsKeyedShake128Tag() {
        StandInBleTentacle device = new StandInBleTentacle(app, "Known", "D0:0B:1E:00:00:01").pairedEarlier(0).powerOn();
        manager.startScan(app);
        idle(300);
        manager.connectToDevice(device.address, app, false);
        idle(300);
        // Both commands go out; the expected tag below is for the second one, carrying sequence
        // number 2.
        manager.writeVerifyConnection();
        manager.writeFrameRate(new byte[]{24, 1, 0});

        // SHAKE128(secret, 04 05 06, command with sequence number 2), first 16 bytes
        byte[] command = {0x0A, 0, 3, 0x0B, 24, 1, 0, 0, 2};
        SHAKEDigest shake = new SHAKEDigest(128);
        // Only the first 16 bytes of the device's shared secret are absorbed, then 04 05 06, then
        // the command.
        shake.update(device.sharedSecret, 0, 16);
        shake.update(new byte[]{4, 5, 6}, 0, 3);
        shake.update(command, 0, command.length);
        // Expected tag packet: byte 0 is 0x50, byte 1 stays 0, byte 2 is 16 for the 16 tag bytes,
        // byte 3 repeats the command's 0x0B, and bytes 4 to 19 hold the SHAKE output.
        byte[] tagPacket = new byte[20];
        tagPacket[0] = 0x50;
        tagPacket[2] = 16;
        tagPacket[3] = 0x0B;
        // SHAKE128 is an extendable-output function: doFinal writes exactly 16 bytes at offset 4.
        shake.doFinal(tagPacket, 4, 16);
        ShadowBluetoothGatt gatt = Shadow.extract(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address)).getBluetoothGatts().get(0));
        // The tag must be the latest write on the device's first GATT link, so it comes after the
        // command.
        assertArrayEquals(tagPacket, gatt.getLatestWrittenBytes());
    }

    @Test
    public void aCommandReportsWhetherItWasSent() {
        StandInBleTentacle device = new StandInBleTentacle(app, "Known", "D0:0B:1E:00:00:01").pairedEarlier(0).powerOn();
        manager.startScan(app);
        idle(300);
        // Before connectToDevice there is no link, so the write reports false.
        assertFalse(manager.writeFrameRate(new byte[]{24, 1, 0}));
        manager.connectToDevice(device.address, app, false);
        idle(300);
        assertTrue(manager.writeFrameRate(new byte[]{24, 1, 0}));
    }

    @Test
    public void commandsFromTwoThreadsEachReachTheDeviceOnce() throws Exception {
        StandInBleTentacle device = new StandInBleTentacle(app, "Known", "D0:0B:1E:00:00:01").pairedEarlier(0).powerOn();
        manager.startScan(app);
        idle(300);
        manager.connectToDevice(device.address, app, false);
        idle(300);
        // 5000 readStatus calls from a pool thread race 5000 from the test thread on the same
        // manager.
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 5000; i++) manager.readStatus();
        });
        for (int i = 0; i < 5000; i++) manager.readStatus();
        // Waits for the other thread and rethrows any exception it hit.
        other.get();
        // Lets the queued writes and replies run on the main looper before counting.
        idle(300);
        int replies = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts whose BLE_CONNECTION_UPDATE_TYPE is 34 are counted as status replies.
            if (intent.getByteExtra(EXTRA + "BLE_CONNECTION_UPDATE_TYPE", (byte) 0) == 34) replies++;
        }
        // Exactly 10000: a lost command gives fewer, a command sent twice gives more.
        assertEquals(10000, replies);
    }
}
