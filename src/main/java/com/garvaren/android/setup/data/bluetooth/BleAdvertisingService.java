/*
 * Runs a foreground service that advertises over BLE and, once advertising is running, publishes
 * one primary GATT service with a single readable, writable and notifiable characteristic.
 * onCreate builds the BleAdvertisingHelper, which holds the advertiser, both advertising
 * callbacks, the GATT server callback, and the server and characteristic that onStartCommand fills
 * in and onDestroy tears down. onStartCommand first handles the stop action sent by the
 * notification button. It then moves the service to the foreground, starts advertising through the
 * advertising-set API on O and later or the older API before it, and opens the GATT server. If any
 * of these steps fails, the service stops itself.
 */
package com.garvaren.android.setup.data.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.core.app.NotificationCompat;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;

import compat.AdvertisingSetCompat;

import logging.Logger;

import ble.BleAdvertisingHelper;
import ble.ServiceBinder;
import ble.GattUuids;

@SuppressLint("MissingPermission")
public class BleAdvertisingService extends Service {

    /**
     * Built once per service instance and returned unchanged to every client in onBind.
     */
    public final ServiceBinder binder = new ServiceBinder(BleAdvertisingService.this);
    /**
     * Assigned in onCreate; onStartCommand and onDestroy read it without a null check, so they
     * rely on onCreate having run first.
     */
    public BleAdvertisingHelper advertisingHelper;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        advertisingHelper = new BleAdvertisingHelper(BleAdvertisingService.this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Logger.debug("advertising service destroyed");
        final BleAdvertisingHelper helper = advertisingHelper;
        // Teardown touches the advertiser only while Bluetooth is usable and an advertiser exists.
        final boolean bluetoothReady = BleAdvertisingHelper.canUseBluetooth(helper.service);
        final BluetoothLeAdvertiser advertiser = helper.advertiser;
        if (bluetoothReady && advertiser != null) {
            // The stop call must match the API chosen in onStartCommand, so the same SDK check
            // picks stopAdvertisingSet or stopAdvertising with the matching callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                advertiser.stopAdvertisingSet(helper.advertisingSetCallback);
            } else {
                advertiser.stopAdvertising(helper.advertiseCallback);
            }
            // gattServer stays null when onStartCommand never reached openGattServer or that call
            // returned null.
            if (helper.gattServer != null) {
                helper.gattServer.close();
            }
        } else {
            Logger.debug("not advertising: advertiser %s, GATT server %s", advertiser, helper.gattServer);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The same action is set on the notification's stop intent below, so tapping the stop
        // button comes back here and ends the service without advertising again.
        final var serviceStopAction = "TENTACLE_SETUP_SCAN_SERVICE_STOP_SERVICE";
        if (intent != null && serviceStopAction.equals(intent.getAction())) {
            Logger.debug("stop action");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent means the system recreated the service after START_STICKY; it falls
        // through and sets up advertising again.
        if (intent == null) {
            Logger.debug("restarted without intent");
        }

        // Below P the FOREGROUND_SERVICE grant is not checked; from P on, a missing grant stops
        // the service before startForeground is called.
        final boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
        if (!legacy && checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            Logger.error("no foreground service permission");
            stopSelf();
            return START_NOT_STICKY;
        }
        final Intent notificationIntent = new Intent(this, DeviceListActivity.class);
        final Intent serviceIntent = new Intent(this, BleAdvertisingService.class)
                .setAction(serviceStopAction);
        // Both pending intents are immutable. The service intent also uses FLAG_CANCEL_CURRENT, so
        // an earlier stop intent with the same request code is replaced.
        int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, pendingIntentFlags);
        final PendingIntent pendingServiceIntent = PendingIntent.getService(this, 0,
                serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | pendingIntentFlags);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "tentacleScanServiceNotificationChannel");
        builder.setContentTitle(getString(R.string.notification_tentacle_service_title));
        builder.setSmallIcon(R.drawable.ic_tts_notification_logo);
        builder.setContentIntent(pendingActivityIntent);
        builder.setGroup("tentacleNotificationGroup");
        builder.addAction(new NotificationCompat.Action(0, getString(R.string.notifications_tentacle_service_stop_button),
                pendingServiceIntent));
        final Notification notification = builder.build();

        final int serviceId = 1;
        Logger.debug("foreground service %d", serviceId);
        // From Q on, startForeground also takes a type; FOREGROUND_SERVICE_TYPE_MANIFEST uses the
        // types declared in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(serviceId, notification);
        } else {
            startForeground(serviceId, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        }

        final BleAdvertisingHelper helper = advertisingHelper;
        final BleAdvertisingService helperService = helper.service;
        // Becomes true only when addService accepts the GATT service; every other path leaves it
        // false, and the service stops itself at the end.
        boolean started = false;
        BluetoothLeAdvertiser advertiser;
        if (BleAdvertisingHelper.canUseBluetooth(helperService) && (advertiser = helper.advertiser) != null) {
            // The advertisement carries the device name and the two advertised UUIDs from
            // GattUuids.
            final AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .addServiceUuid(new ParcelUuid(GattUuids.PRIMARY_ADVERTISED_UUID))
                    .addServiceUuid(new ParcelUuid(GattUuids.SECONDARY_ADVERTISED_UUID))
                    .build();
            // Stays true on the older API, because startAdvertising reports failure through
            // advertiseCallback instead of throwing; only the advertising-set path can clear it
            // here.
            boolean advertising = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Logger.debug("advertising start");
                    AdvertisingSetCompat.prepareAdvertising();
                    // The parameters come from a chain of AdvertisingSetCompat builders (legacy
                    // mode, connectable, interval, then TX power). An IllegalArgumentException
                    // from building or starting skips GATT setup.
                    AdvertisingSetCompat.startAdvertisingSet(advertiser,
                            AdvertisingSetCompat.applyTxPower(AdvertisingSetCompat.applyInterval(
                                    AdvertisingSetCompat.applyConnectable(AdvertisingSetCompat.applyLegacyMode(
                                            AdvertisingSetCompat.createParametersBuilder())))).build(),
                            data, helper.advertisingSetCallback);
                } catch (IllegalArgumentException e) {
                    Logger.exception(e, "advertising set not started");
                    advertising = false;
                }
            } else {
                Logger.debug("advertising start");
                advertiser.startAdvertising(new AdvertiseSettings.Builder()
                        .setConnectable(true)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .build(), data, helper.advertiseCallback);
            }
            if (advertising) {
                // Publish the setup GATT service once advertising is running
                if (!BleAdvertisingHelper.canUseBluetooth(helperService)) {
                    Logger.error("GATT server not set up");
                } else {
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) helperService.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        Logger.error("GATT server not set up");
                    } else {
                        final BluetoothGattServer server =
                                bluetoothManager.openGattServer(helperService, helper.gattServerCallback);
                        // Stored on the helper even when null, so onDestroy sees the same value
                        // and skips close.
                        helper.gattServer = server;
                        if (server != null) {
                            // Drops services left on the server by an earlier start before the
                            // setup service is added again.
                            server.clearServices();
                            final BluetoothGattServer gattServer = helper.gattServer;
                            final BluetoothGattService gattService = new BluetoothGattService(
                                    GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                            // The characteristic allows broadcast, read, write and notify. The
                            // descriptor added below is write-only.
                            final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                                    GattUuids.CHARACTERISTIC_UUID,
                                    BluetoothGattCharacteristic.PROPERTY_BROADCAST
                                            | BluetoothGattCharacteristic.PROPERTY_READ
                                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                    BluetoothGattCharacteristic.PERMISSION_READ
                                            | BluetoothGattCharacteristic.PERMISSION_WRITE);
                            helper.characteristic = characteristic;
                            characteristic.addDescriptor(new BluetoothGattDescriptor(
                                    BleAdvertisingHelper.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
                            gattService.addCharacteristic(helper.characteristic);
                            // addService returns whether the request was accepted, and that result
                            // alone decides whether the service keeps running.
                            started = gattServer.addService(gattService);
                        } else {
                            Logger.error("GATT server not set up");
                        }
                    }
                }
            }
        } else {
            Logger.error("GATT server not set up");
        }

        if (!started) {
            Logger.error("advertising not started");
            stopSelf();
        }
        // START_STICKY lets the system recreate the service with a null intent; the stop and
        // permission paths return START_NOT_STICKY instead.
        return START_STICKY;
    }

}
