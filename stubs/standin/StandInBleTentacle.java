package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.keys.BleUuids;
import timecode.sync.DeviceDatabase;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for a V1 Tentacle timecode device over Bluetooth LE: the peripheral that the app's
 * app.keys.SyncBleManager scans for, connects to and configures, under Robolectric's Bluetooth
 * shadows. While on it hands its scan record (StandInTentacle's bytes, V1 positions) to the
 * phone's active LE scans every 250 ms. It is the GATT connection interceptor of its
 * BluetoothDevice: on the app's connectGatt it serves GAP (name), DIS (serial, FW, HW), battery
 * and the Tentacle service (CONFIG, TIME, LINK) on the new BluetoothGatt and sits between the
 * shadow and the app's BluetoothGattCallback, so it sees every write and read and sends its own
 * notifications. Busy (connected), not connectable or off, it leaves connections unanswered.
 *
 * Protocol, as SyncBleManager writes and parses it: commands go to LINK as
 * [op, 0, len, flags, payload]; flags 0x0A is a query (9 status, 5/6 active/preset user bits,
 * 0x30 name, 0x10 icon); 0x0E hands over the shared secret (taken only in link mode); 0x36 ends
 * link mode; any other op is authenticated: its payload is followed by a 2-byte sequence number
 * and the next packet [0x50, 0, 16, 0x0B, tag] carries SHAKE128(secret, 04 05 06, command) cut to
 * 16 bytes, checked with the secret the device holds. A bad tag, an old sequence number or no
 * secret gives the error reply [0xFF, 0, 1, 0, op]. Replies are notified on TIME as
 * [op, 0, len, status, payload]; status 13 asks the phone to read the changed state. CONFIG
 * notifies the running timecode (h, m, s, f) every 100 ms.
 * Wireless sync (0x41 {1, master, key, fps, ntsc, drop[, 1, h, m, s]}): once the phone has left,
 * a master runs from its time (or from h:m:s:00), a slave takes time and rate from the master
 * with the same key among the devices on the air; the advertised sync state then shows PASS (3),
 * or FAIL (2) when no master was found. The battery level is notified when setBattery changes it.
 */
public class StandInBleTentacle extends StandInTentacle
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final Map<Context, List<StandInBleTentacle>> AIR = new WeakHashMap<>();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int rssi = -55;
    public boolean syncMaster;
    public String hardware = "1.2", serial;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private Link link;
    private boolean on;

    public StandInBleTentacle(Context context, String name, String address) {
        super(0, name, address);
        firmware = "02.01";
        this.context = context.getApplicationContext();
        serial = address.replace(":", "");
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        service(BleUuids.GENERIC_ACCESS_SERVICE, BleUuids.DEVICE_NAME_CHARACTERISTIC, read | write);
        service(BleUuids.DEVICE_INFO_SERVICE, BleUuids.SERIAL_NUMBER_CHARACTERISTIC, read,
                BleUuids.FIRMWARE_REVISION_CHARACTERISTIC, read, BleUuids.HARDWARE_REVISION_CHARACTERISTIC, read);
        service(BleUuids.BATTERY_SERVICE, BleUuids.BATTERY_LEVEL_CHARACTERISTIC, read | notify);
        service(BleUuids.SYNC_SERVICE, BleUuids.CONFIG_CHARACTERISTIC, notify | write,
                BleUuids.TIME_CHARACTERISTIC, notify, BleUuids.LINK_CHARACTERISTIC, write);
    }

    /** The start command's devices: two Tentacles paired earlier, advertising running timecodes. */
    public static void bringUp(Context context) {
        BluetoothAdapter phone = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(phone)).setEnabled(true);
        StandInBleTentacle tentacleA = new StandInBleTentacle(context, "Tentacle A", "D0:0B:1E:00:00:0A");
        tentacleA.greenMode = true;
        tentacleA.setTimecode(10, 0, 0, 0);
        tentacleA.pairedEarlier(System.currentTimeMillis()).powerOn();
        StandInBleTentacle tentacleB = new StandInBleTentacle(context, "Tentacle B", "D0:0B:1E:00:00:0B");
        tentacleB.icon = 2;
        tentacleB.battery = 35;
        tentacleB.setTimecode(14, 30, 0, 0);
        tentacleB.pairedEarlier(System.currentTimeMillis()).powerOn();
    }

    /** Paired with the app on this phone before: its row in the app's database holds our secret. */
    public StandInBleTentacle pairedEarlier(long lastSeenMillis) {
        DeviceDatabase.DeviceRecord record = new DeviceDatabase.DeviceRecord(lastSeenMillis, icon);
        record.name = name;
        record.identifier = address;
        sharedSecret = new DeviceDatabase(context).insertDevice(record);
        return this;
    }

    public StandInBleTentacle powerOn() {
        if (!on) {
            on = true;
            air().add(this);
            handler.post(advertise);
        }
        return this;
    }

    /** Off or out of range: no more advertisements, and a connected phone loses the link. */
    public void powerOff() {
        on = false;
        air().remove(this);
        handler.removeCallbacks(advertise);
        if (link != null) ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(address);
    }

    private List<StandInBleTentacle> air() {
        return AIR.computeIfAbsent(context, c -> new ArrayList<>());
    }

    /** A new charge level, notified to a phone that asked for battery notifications. */
    public void setBattery(int level) {
        battery = level;
        send(BleUuids.BATTERY_LEVEL_CHARACTERISTIC, new byte[]{(byte) level});
    }

    @Override
    public byte[] scanRecord() {
        byte[] record = super.scanRecord();
        if (link != null) record[12] &= ~1; // connected to a phone: not connectable for others
        return record;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            StandInAir.advertise(adapter, StandInBleTentacle.this, rssi);
            // The device re-posts itself every 250 ms at its own rssi field, which is -55 unless a
            // test changes it, so every advertisement arrives at the same strength.
            handler.postDelayed(this, 250);
        }
    };

    private final Runnable configTick = new Runnable() {
        @Override
        public void run() {
            send(BleUuids.CONFIG_CHARACTERISTIC, timecodeNow());
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        if (!on || !connectable || link != null) return;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link newLink = new Link(gatt, shadow.getGattCallback());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.setGattCallback(newLink);
        link = newLink;
        handler.postDelayed(() -> {
            // The connection is reported after 20 ms only if no newer link has replaced this one
            // in the meantime.
            if (link == newLink) shadow.notifyConnection(address);
        }, 20);
    }

    private void service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (int) characteristics[i + 1];
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], properties, 0);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
            // Values are filled in when the characteristic is built, but onCharacteristicRead
            // overwrites them from the current fields, so a read never returns this first value.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) characteristic.setValue(read(characteristic.getUuid()));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
        }
        return null;
    }

    private byte[] read(UUID uuid) {
        String text = uuid.equals(BleUuids.FIRMWARE_REVISION_CHARACTERISTIC) ? firmware
                : uuid.equals(BleUuids.HARDWARE_REVISION_CHARACTERISTIC) ? hardware
                : uuid.equals(BleUuids.SERIAL_NUMBER_CHARACTERISTIC) ? serial
                : uuid.equals(BleUuids.DEVICE_NAME_CHARACTERISTIC) ? name : null;
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[]{(byte) battery};
    }

    private void send(UUID uuid, byte[] value) {
        if (link != null && link.notifying.contains(uuid)) {
            BluetoothGattCharacteristic characteristic = characteristic(uuid);
            characteristic.setValue(value);
            link.app.onCharacteristicChanged(link.gatt, characteristic, value);
        }
    }

    private void reply(int op, int status, byte[] payload) {
        byte[] packet = new byte[4 + payload.length];
        packet[0] = (byte) op;
        packet[2] = (byte) payload.length;
        packet[3] = (byte) status;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        // Each reply is notified 20 ms later on TIME, and only if the phone has enabled
        // notifications on TIME. Otherwise the reply is dropped without any error.
        handler.postDelayed(() -> send(BleUuids.TIME_CHARACTERISTIC, packet), 20);
    }

    private void reply(int op, int status, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
        reply(op, status, bytes);
    }

    private void receive(byte[] packet) {
        int op = packet[0] & 0xFF;
        // The length byte is clamped to the bytes actually written. A packet shorter than its
        // stated length yields a shorter payload and does not throw.
        byte[] payload = Arrays.copyOfRange(packet, 4, Math.min(packet.length, 4 + (packet[2] & 0xFF)));
        if (packet[3] == 0x0A) {
            query(op);
        } else if (op == 0x0E) {
            if (linkMode) sharedSecret = payload;
            reply(linkMode ? op : 0xFF, 0, linkMode ? new byte[0] : new byte[]{(byte) op});
        } else if (op == 0x36) {
            linkMode = false;
        } else if (op != 0x50) {
            link.pending = packet;
        } else {
            byte[] command = link.pending;
            link.pending = null;
            int seq = command == null ? 0 : (command[command.length - 2] & 0xFF) << 8 | command[command.length - 1] & 0xFF;
            if (command == null || sharedSecret == null || seq <= link.lastSeq
                    || !Arrays.equals(payload, tag(sharedSecret, command))) {
                reply(0xFF, 0, command == null ? op : command[0] & 0xFF);
                return;
            }
            link.lastSeq = seq;
            execute(command[0] & 0xFF, Arrays.copyOfRange(command, 4, 4 + (command[2] & 0xFF)));
        }
    }

    private void query(int op) {
        switch (op) {
            case 9:
                reply(op, 0, linkMode ? 0x80 : 0, greenMode ? 1 : 0);
                break;
            case 5:
                reply(op, 0, activeUserBits());
                break;
            case 6:
                reply(op, 0, presetUserBits);
                break;
            case 0x30:
                reply(op, 0, name.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x10:
                reply(op, 0, icon);
                break;
        }
    }

    private void execute(int op, byte[] payload) {
        switch (op) {
            case 0x00:
                setTimecode(payload[0], payload[1], payload[2], payload[3]);
                reply(op, 0);
                break;
            case 0x01:
                reply(op, 0, apTime = payload[0]);
                break;
            case 0x02:
            case 0x03:
                if (op == 0x02) volume = payload[0] & 0xFF;
                else autoMic = payload[0];
                micMode = autoMic == 1 ? 3 : volume == 0xFF ? 1 : 0;
                reply(op, 0, op == 0x02 ? volume : autoMic);
                break;
            case 0x04:
                reply(op, 13, userBitsFlags = payload[0] & 0xFF);
                break;
            case 0x06:
                System.arraycopy(payload, 0, presetUserBits, 0, presetUserBits.length);
                reply(op, 13, presetUserBits);
                break;
            case 0x08:
                setRtc(LocalDateTime.of(2000 + payload[5], payload[4], payload[3], payload[0], payload[1], payload[2]));
                reply(op, 0);
                break;
            case 0x0A:
                setFrameRate(payload[0], payload[1] == 1, payload[2] == 1);
                reply(op, 13, payload[0], payload[1], payload[2]);
                break;
            case 0x10:
                reply(op, 0, icon = payload[0]);
                break;
            case 0x41:
                syncMaster = payload[1] == 1;
                syncKey = payload[2];
                setFrameRate(payload[3], payload[4] == 1, payload[5] == 1);
                if (syncMaster && payload.length > 9 && payload[6] == 1) setTimecode(payload[7], payload[8], payload[9], 0);
                wirelessSyncStatus = 1;
                link.syncSet = true;
                reply(op, 0);
                break;
            case 0x51:
                reply(op, 0, apTime, volume, autoMic, userBitsFlags);
                break;
            default:
                reply(0xFF, 0, op);
        }
    }

    private void setFrameRate(int newFps, boolean newNtsc, boolean newDrop) {
        byte[] tc = timecodeNow();
        fps = newFps;
        ntsc = newNtsc;
        dropFrame = newDrop;
        setTimecode(tc[0], tc[1], tc[2], Math.min(tc[3], fps - 1));
    }

    /** After the phone left a wireless sync set-up: master keeps running, a slave joins its master. */
    private void joinSync() {
        StandInBleTentacle master = syncMaster ? this : null;
        for (StandInBleTentacle other : air()) {
            if (master == null && other.syncMaster && other.syncKey == syncKey) master = other;
        }
        if (master != null && master != this) follow(master);
        greenMode |= master != null;
        wirelessSyncStatus = master != null ? 3 : 2;
    }

    /** Between the shadow BluetoothGatt and the app's callback: the device's side of one link. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = new HashSet<>();
        byte[] pending;
        int lastSeq;
        boolean syncSet;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                handler.removeCallbacks(configTick);
                if (syncSet) handler.postDelayed(StandInBleTentacle.this::joinSync, 300);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Only ENABLE_NOTIFICATION_VALUE switches notifications on. Writing
            // ENABLE_INDICATION_VALUE removes the characteristic from the notifying set, whereas a
            // real GATT server would start sending indications.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
                if (uuid.equals(BleUuids.CONFIG_CHARACTERISTIC)) {
                    handler.removeCallbacks(configTick);
                    handler.post(configTick);
                }
            } else {
                notifying.remove(uuid);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (link == this && characteristic.getUuid().equals(BleUuids.LINK_CHARACTERISTIC)) {
                receive(value);
            } else if (link == this && characteristic.getUuid().equals(BleUuids.DEVICE_NAME_CHARACTERISTIC)) {
                name = new String(value, StandardCharsets.UTF_8);
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The value argument from the shadow is ignored. The app is handed whatever read
            // returns from the current fields, with the battery level as the fallback for any UUID
            // that read does not name.
            characteristic.setValue(read(characteristic.getUuid()));
            app.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }
    }
}
