package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garvaren.android.setup.App;
import com.garvaren.android.setup.service.BleScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.keys.BleUuids;
import core.DeviceDatabase;
import timecode.sync.DeviceDatabase.DeviceRecord;

/**
 * Stand-in for the air between the phone and stand-in Sync E / Track E devices (StandInTentacle)
 * under Robolectric's Bluetooth shadows. Every 250 ms each device on the air advertises its scan
 * record to the phone's running scans (ShadowBluetoothLeScanner.getActiveScans, with their
 * filters). A GATT connection the app opens to a device (ShadowBluetoothDevice's connection
 * interceptor) gets the Tentacle service of app.keys.BleUuids (LINK written, TIME notified); the
 * device sees each frame the app writes and notifies its answer, both a moment later on the main
 * looper as over a radio (nothing for a frame it leaves unanswered). A device that is off the air
 * or not connectable never answers a connection. A device switched off (switchOff) drops its open
 * connections as out of range (GATT status 8). A Track E whose reports are on notifies them every
 * 100 ms while connected. The L2CAP channels the app opens reach the devices through the shadow
 * Radio (name it in the test's {@code @Config(shadows = StandInAir.Radio.class)}): a Track E on
 * the air serves its audio channel on its PSM every 20 ms (the phone's requests read, its audio
 * written) until the app closes the channel or the device leaves the air; to any other the
 * channel does not open.
 */
public class StandInAir {
    private static final long ADVERTISING_INTERVAL_MS = 250;
    private static final long REPORT_INTERVAL_MS = 100;
    private static final long AUDIO_INTERVAL_MS = 20;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final List<StandInTentacle> devices = new CopyOnWriteArrayList<>();
    private static final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
    private static final List<StandInTentacle> switchedOff = new CopyOnWriteArrayList<>();
    private static Handler handler;

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The phone as the V2 app finds it after its first setup: Bluetooth on, Bluetooth and
     * location access granted, these devices paired (in the app's device database) and on the
     * air, the scan service bound and the scan (re)started through App.reset().
     */
    public static void bringUp(StandInTentacle... tentacles) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        devices.clear();
        links.clear();
        for (StandInTentacle tentacle : tentacles) {
            DeviceRecord record = new DeviceRecord(0, tentacle.icon);
            record.name = tentacle.name;
            record.identifier = tentacle.address;
            record.type = tentacle.productId;
            DeviceDatabase.getInstance().insertDevice(record);
            add(tentacle);
        }
        BleScanService service = Robolectric.setupService(BleScanService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleScanService.class), service.onBind(null));
        App.getInstance().reset();
    }

    /** Puts a device on the air (switched on, in range). */
    public static void add(StandInTentacle device) {
        switchedOff.remove(device);
        devices.add(device);
        // The phone's Bluetooth knows the name from the advertisement.
        shadowOf(adapter().getRemoteDevice(device.address)).setName(device.name);
        shadowOf(adapter().getRemoteDevice(device.address)).setGattConnectionInterceptor(gatt -> connect(device, gatt));
        if (handler == null || devices.size() == 1) {
            handler = new Handler(Looper.getMainLooper());
            handler.post(StandInAir::advertise);
        }
    }

    /** Takes a device off the air (switched off, out of range). */
    public static void remove(StandInTentacle device) {
        devices.remove(device);
    }

    /** Switches a device off: off the air, and the app's connections to it drop. */
    public static void switchOff(StandInTentacle device) {
        remove(device);
        switchedOff.add(device);
        for (BluetoothGatt gatt : links) {
            if (gatt.getDevice().getAddress().equals(device.address) && shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(device.address);
            }
        }
    }

    /** The device on the air that is sync engine master with this key, or null. */
    static StandInTentacle master(byte key) {
        for (StandInTentacle device : devices) {
            if (device.syncRole == 1 && device.syncKey == key) {
                return device;
            }
        }
        return null;
    }

    private static void advertise() {
        for (StandInTentacle device : devices) {
            // The signal strength here is always -50, however far apart the devices are, so code
            // that filters or ranks devices by rssi always sees the same value.
            advertise(adapter(), device, -50);
        }
        if (!devices.isEmpty()) {
            handler.postDelayed(StandInAir::advertise, ADVERTISING_INTERVAL_MS);
        }
    }

    /**
     * Hands the device's scan record, received at this rssi, to each of the phone's running scans
     * (on this adapter) whose filters it passes; a scan without filters (null or empty) gets all.
     */
    static void advertise(BluetoothAdapter adapter, StandInTentacle device, int rssi) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner == null ? List.of() : new ArrayList<>(shadowOf(scanner).getActiveScans());
        if (scans.isEmpty()) {
            return;
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(device.address),
                ScanRecord.parseFromBytes(device.scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                // Every result that passes the filters reaches onScanResult with
                // CALLBACK_TYPE_ALL_MATCHES, whatever the scan's ScanSettings asked for. Android
                // instead queues results for onBatchScanResults when a report delay is set, and it
                // honours the first-match and match-lost callback types.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static void connect(StandInTentacle device, BluetoothGatt gatt) {
        if (!device.connectable || !devices.contains(device)) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        links.add(gatt);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SYNC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic link = new BluetoothGattCharacteristic(BleUuids.LINK_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(BleUuids.TIME_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        replies.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(link);
        service.addCharacteristic(replies);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(replies);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only a switched-off device changes the status, to 8. Any other state change
                // reaches the app with the status the shadow passed in.
                app.onConnectionStateChange(gatt, switchedOff.contains(device) ? 8 : status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue();
                app.onCharacteristicWrite(gatt, characteristic, status);
                handler.post(() -> {
                    boolean reporting = device.reporting;
                    byte[] reply = shadow.isConnected() && devices.contains(device) ? device.answer(frame) : null;
                    if (reply != null) {
                        replies.setValue(reply);
                        app.onCharacteristicChanged(gatt, replies, reply);
                    }
                    if (device.reporting && !reporting) {
                        handler.postDelayed(() -> report(device, shadow, gatt, app, replies), REPORT_INTERVAL_MS);
                    }
                });
            }
        });
        handler.post(() -> shadow.notifyConnection(device.address));
    }

    private static void report(StandInTentacle device, ShadowBluetoothGatt shadow, BluetoothGatt gatt,
                               BluetoothGattCallback app, BluetoothGattCharacteristic replies) {
        if (!shadow.isConnected() || !devices.contains(device)) {
            device.reporting = false;
        }
        if (device.reporting) {
            for (byte[] frame : device.reports()) {
                replies.setValue(frame);
                app.onCharacteristicChanged(gatt, replies, frame);
            }
            handler.postDelayed(() -> report(device, shadow, gatt, app, replies), REPORT_INTERVAL_MS);
        }
    }

    /**
     * The device's end of an L2CAP channel the app opened to it (the newest one it serves); the
     * app's socket gets a connect error if there is none.
     */
    private static void openChannel(String address, int psm, BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        StandInTentacle device = devices.stream().filter(candidate -> candidate.address.equals(address)).findFirst().orElse(null);
        if (device == null || !device.connectable || device.productId != StandInTentacle.TRACK_E || psm != StandInTentacle.AUDIO_PSM) {
            // The connect error is stored on the shadow socket, which is then closed. The app sees
            // the failure when it calls connect, not when it creates the channel.
            shadow.setConnectException(new IOException("no L2CAP channel on PSM " + psm));
            socket.close();
            return;
        }
        DataInputStream fromPhone = new DataInputStream(shadow.getOutputStreamSink());
        OutputStream toPhone = shadow.getInputStreamFeeder();
        boolean[] opened = {false};
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!devices.contains(device) || opened[0] && !socket.isConnected() || opened[0] && device.audioChannel != socket) {
                        if (device.audioChannel == socket) {
                            device.channelClosed();
                        }
                        toPhone.close();
                        return;
                    }
                    if (!opened[0] && socket.isConnected()) {
                        opened[0] = true;
                        device.audioChannel = socket;
                    }
                    while (fromPhone.available() >= 3) {
                        int type = fromPhone.read();
                        // The length is little-endian, low byte first. For example, the bytes 0x10
                        // 0x01 give 0x0110, which is a payload of 272 bytes.
                        byte[] payload = new byte[fromPhone.read() | fromPhone.read() << 8];
                        fromPhone.readFully(payload);
                        byte[] answer = device.channelAnswer(type, payload);
                        if (answer != null) {
                            toPhone.write(answer);
                        }
                    }
                    byte[] audio = opened[0] ? device.nextAudio() : null;
                    if (audio != null) {
                        toPhone.write(audio);
                    }
                    toPhone.flush();
                    handler.postDelayed(this, AUDIO_INTERVAL_MS);
                } catch (IOException e) {
                    if (device.audioChannel == socket) {
                        device.channelClosed();
                    }
                }
            }
        });
    }

    /**
     * Robolectric's Bluetooth device with the stand-ins' radio for L2CAP: hands each channel the app
     * opens to the device at that address (see openChannel).
     */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createInsecureL2capChannel(int psm) throws IOException {
            BluetoothSocket socket = super.createInsecureL2capChannel(psm);
            openChannel(device.getAddress(), psm, socket);
            return socket;
        }
    }
}
