/*
 * Holds the state BleAdvertisingService works with: an advertiser taken from the system adapter at
 * construction, callbacks that only log advertising results, and a GATT server callback. The GATT
 * callback stores written values in the characteristic or descriptor and echoes them back. Reads
 * answer with the characteristic's stored value, so any client reads back the last value any
 * client wrote. gattServer must be set before requests arrive, since every callback answers
 * through it. canUseBluetooth is a static check callers can make before starting.
 */
package ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garvaren.android.setup.data.bluetooth.BleAdvertisingService;

import java.util.UUID;

import logging.Logger;

/** BleAdvertisingService's Bluetooth state: the advertiser, its callbacks and the GATT server that answers reads and writes of the characteristic. */
@SuppressLint("MissingPermission")
public class BleAdvertisingHelper {
    /** Client characteristic configuration. */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BleAdvertisingService service;
    /**
     * Null when there is no adapter, and also when the system offers no LE advertiser, for example
     * with Bluetooth off.
     */
    public BluetoothLeAdvertiser advertiser;
    public BluetoothGattServer gattServer;
    public BluetoothGattCharacteristic characteristic;

    public final AdvertisingSetCallback advertisingSetCallback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            // Only logs the status. Nothing here reacts to a failed start.
            Logger.debug("advertising set started: status %d", status);
        }
    };

    public final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.error("advertising failed: %d", errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.debug("advertising started");
        }
    };

    public final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic read) {
            // Answers with the stored value as it is, echoing the requested offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, read.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic written,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The write replaces the stored value, so later reads from any client return these
            // bytes.
            written.setValue(value);
            // Only writes that ask for a response get one. Writes without a response are stored
            // silently.
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Stores the descriptor value, such as a client's notification setting in the
            // configuration descriptor, so it can be echoed.
            descriptor.setValue(value);
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    public BleAdvertisingHelper(BleAdvertisingService service) {
        this.service = service;
        BluetoothAdapter adapter = adapter(service);
        // Taken once. If it is null here, this class never looks it up again.
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    private static BluetoothAdapter adapter(Context context) {
        // A missing manager and a missing adapter both come back as null, meaning no Bluetooth.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Bluetooth is on and, from S on, advertising and connecting are allowed. */
    public static boolean canUseBluetooth(Context context) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // Before S no runtime check is made. && binds tighter than ||, so from S on both
        // permissions must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}
