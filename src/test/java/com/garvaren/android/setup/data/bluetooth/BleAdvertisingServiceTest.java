/*
 * A Robolectric test of BleAdvertisingService's whole life. It grants the Bluetooth and
 * foreground-service permissions, turns the adapter on and starts the service. It then checks the
 * foreground notification, a single advertising-set request, and that a GATT write needing a
 * response is both stored in the characteristic and sent back. Last, the stop action plus destroy
 * must close the GATT server, and starting with Bluetooth off must stop the service at once.
 */
package com.garvaren.android.setup.data.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import ble.GattUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BleAdvertisingServiceTest {

    @Test
    public void advertisesAndServesItsCharacteristicUntilStoppedOrWithoutBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so none of the service's Bluetooth or foreground calls are refused in the
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.FOREGROUND_SERVICE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        Intent start = new Intent(app, BleAdvertisingService.class);
        ServiceController<BleAdvertisingService> controller = Robolectric.buildService(BleAdvertisingService.class, start)
                .create().startCommand(0, 1);
        BleAdvertisingService service = controller.get();
        assertEquals("Looking for Tentacles", NotificationCompat.getContentTitle(
                shadowOf(service).getLastForegroundNotification()).toString());
        BluetoothLeAdvertiser advertiser = service.advertisingHelper.advertiser;
        assertEquals(1, ((ShadowBluetoothLeAdvertiser) Shadow.extract(advertiser)).getAdvertisingSetRequestCount());
        BluetoothGattCharacteristic characteristic = service.advertisingHelper.gattServer
                .getService(GattUuids.SERVICE_UUID).getCharacteristic(GattUuids.CHARACTERISTIC_UUID);
        ShadowBluetoothGattServer server = Shadow.extract(service.advertisingHelper.gattServer);
        // The request id is 1, it is not a prepared write, a response is needed, and the offset is
        // 0.
        server.notifyOnCharacteristicWriteRequest(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:0B:1E:00:00:09"),
                1, characteristic, false, true, 0, new byte[]{4, 2});
        assertArrayEquals(new byte[]{4, 2}, characteristic.getValue());
        // The service's first response must carry the bytes that were written.
        assertArrayEquals(new byte[]{4, 2}, server.getResponses().get(0));

        // A copy of the start intent with the stop action set. Handling it must make the service
        // stop itself.
        controller.withIntent(new Intent(start).setAction("TENTACLE_SETUP_SCAN_SERVICE_STOP_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Only destroy closes the GATT server, so this is checked after destroy() and not after
        // the stop command.
        assertTrue(server.isClosed());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A fresh service with the adapter off must stop itself during its first start command.
        BleAdvertisingService off = Robolectric.buildService(BleAdvertisingService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
    }
}
