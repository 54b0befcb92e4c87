/*
 * Pairs a list of devices one at a time, driven entirely by two broadcast receivers on the app
 * context. Advertisements decide when to connect and start the key exchange. Connection updates
 * feed the exchange, close the link and advance the index. The connecting and exchangeDone flags
 * gate each step for the current device and are reset before the next one. The callback is called
 * only from end, so cancel reports nothing. start must run before cancel, and stop may run only
 * once, because unregistering a receiver twice throws.
 */
package session;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.keys.LinkModeController;
import app.keys.SyncBleManager;

import callbacks.SearchCallback;

import core.DeviceUtils;

import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.App;

import java.util.ArrayList;

import tentacle.TentacleDeviceFactory;

/**
 * Adds the given devices one after the other with V1's pairing (SyncBleManager and
 * LinkModeController, as AddNewDeviceFragment does): once a device is heard close by (RSSI above
 * -70) it is connected and the key exchange runs; 2 s after the exchange the link is let go and
 * the next device follows. A link lost before the exchange ends the session as failed.
 */
public class DeviceSearchSession {
    public boolean finished;
    private final SearchCallback callback;
    private final ArrayList<TentacleDevice> devices;
    private int index;
    /**
     * Stays true from the first close advertisement until the current device's link drops, so
     * repeated advertisements cannot start a second connection.
     */
    private boolean connecting;
    private boolean exchangeDone;
    private SyncBleManager manager;
    private LinkModeController exchanger;
    private final Context context = App.getAppContext();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver advertisingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String address = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");
            // A missing RSSI defaults to -100, below the -70 threshold, so such a broadcast never
            // connects.
            int rssi = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_RSSI", -100);
            // Only the device at index counts; other devices heard during the scan are ignored.
            if (!connecting && address != null && address.equals(currentAddress()) && rssi > -70) {
                connecting = true;
                manager.connectToDevice(address, context);
                exchanger = new LinkModeController();
                exchanger.deviceType = DeviceUtils.getDeviceType(devices.get(index));
                exchanger.start(manager, context);
            }
        }
    };

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            byte type = intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE", (byte) 0);
            byte[] data = intent.getByteArrayExtra("com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD");
            if (type == 34 && data != null && exchanger != null) {
                // Update 34 sets the exchange's link flag from bit 0x80 of the first payload byte;
                // update 53 hands over the whole payload.
                exchanger.setLinkActive((data[0] & 0x80) != 0);
            } else if (type == 53 && data != null && exchanger != null) {
                exchanger.onSharedSecretReceived(data);
            } else if (type == 55 && exchanger != null && !exchangeDone) {
                // The exchangeDone check makes this run once per device; the link is dropped 2 s
                // later on the main handler.
                exchanger.stop();
                exchangeDone = true;
                handler.postDelayed(manager::disconnect, 2000);
            } else if (type == SyncBleManager.CONNECTED && exchangeDone) {
                // A connection that arrives after the exchange is closed at once.
                manager.disconnect();
            } else if (type == SyncBleManager.DISCONNECTED && connecting) {
                if (!exchangeDone) {
                    // A drop before the exchange ends the whole session as failed, skipping any
                    // remaining devices.
                    end(false);
                } else if (++index < devices.size()) {
                    // Clearing both flags lets the next device's advertisement start its
                    // connection.
                    connecting = false;
                    exchangeDone = false;
                } else {
                    end(true);
                }
            }
        }
    };

    public DeviceSearchSession(SearchCallback callback, ArrayList<TentacleDevice> devices, int startIndex) {
        this.callback = callback;
        this.devices = devices;
        this.index = startIndex;
    }

    private String currentAddress() {
        // devices must hold an entry at index, or get throws; startIndex is not checked.
        return TentacleDeviceFactory.addressOf(devices.get(index));
    }

    public void start() {
        manager = SyncBleManager.getInstance(context);
        // The receivers are registered before the scan starts, so no advertisement from the scan
        // arrives before anything is listening.
        ContextCompat.registerReceiver(context, advertisingReceiver,
                new IntentFilter("com.belrilix.sync.setup.TENTACLE_ADVERTISING_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, connectionReceiver,
                new IntentFilter("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        manager.startScan(context);
    }

    /** Stops listening; an open link is let go. */
    public void cancel() {
        stop();
        if (manager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            manager.disconnect();
        }
    }

    private void stop() {
        finished = true;
        // Removes a pending delayed disconnect so it cannot fire after the session stops.
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(advertisingReceiver);
        context.unregisterReceiver(connectionReceiver);
    }

    private void end(boolean added) {
        stop();
        callback.onSearchFinished(added);
    }
}
