package device;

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
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garvaren.android.setup.App;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import app.keys.BleUuids;
import logging.Logger;
import model.BatteryInfo;
import timecode.sync.FrameRate;

/**
 * One GATT connection to a Sync E or Track E, opened on construction to the address in the
 * intent's TENTACLE_DEVICE_ADDRESS extra.
 *
 * Protocol (the Tentacle service and characteristics of app.keys.BleUuids): the app writes
 * command frames {id, payload length, payload...} to LINK_CHARACTERISTIC, one at a time; the
 * device answers each with a frame of the same shape, notified on TIME_CHARACTERISTIC, whose id
 * is the command's or 0xFF (refused; payload: the refused id).
 * <pre>
 *  0x70 RECORD            payload: 0 stop, 1 record, 2 play back   reply: the device status byte
 *                                                                  (3 idle, 4 recording, 5 playing)
 *  0x51 VERIFY_SESSION    no payload                               reply: 0 verified, else refused
 *  0x41 SET_SYNC_ENGINE   master: 1, 1, key, fps, ntsc, drop, 0 | 1, h, m, s (start time)
 *                         slave:  1, 0, key, fps, ntsc, drop       reply: 0 done
 * </pre>
 * A Sync E takes V1's settings commands too (SyncECommands); without a payload a command reads
 * the value, and each reply carries the device's value (after a write, the new one):
 * <pre>
 *  0x00 SET_TIMECODE      h, m, s, f                               reply: the running timecode
 *  0x01 AUTO_POWER_OFF    hours (2, 4, 8, 12)                      reply: hours
 *  0x02 OUTPUT_VOLUME     1 mic, 0xFF line                         reply: the volume
 *  0x03 AUTO_MIC          0 off, 1 on                              reply: 0 / 1
 *  0x04 USERBITS_FLAGS    bit 7 external, bit 4 preset, bit 5 + mode 1..4 date from the clock
 *                                                                  reply: the flags
 *  0x05 ACTIVE_USERBITS   read only                                reply: 0, the 8 digits sent, last first
 *  0x06 PRESET_USERBITS   0, the 8 digits, last first              reply: the preset
 *  0x08 RTC_TIME          h, m, s, day, month, year - 2000         reply: the clock now
 *  0x0A FRAMERATE         fps, ntsc, drop                          reply: fps, ntsc, drop
 *  0x10 DEVICE_ICON       icon (app.keys.DeviceModel ordinal)      reply: icon
 *  0x21 FIRMWARE          read only                                reply: version text "MM.mm"
 *  0x30 DEVICE_NAME       UTF-8 name, up to 16 bytes               reply: the name
 * </pre>
 * A Sync E's VERIFY_SESSION reply goes on with its settings: 0, auto power off, volume, auto mic,
 * user bits flags.
 * Connection states passed to the listener: 0 disconnected, 1 connecting, 2 connected, 3 ready
 * (services found, notifications on; commands written before that wait). Every callback comes
 * on the main thread.
 */
public class DeviceManager implements DeviceCommands, SyncECommands {
    public static final byte RECORD = 0x70;
    public static final byte VERIFY_SESSION = 0x51;
    public static final byte SET_SYNC_ENGINE = 0x41;
    public static final byte REFUSED = (byte) 0xFF;
    public static final byte SET_TIMECODE = 0x00;
    public static final byte AUTO_POWER_OFF = 0x01;
    public static final byte OUTPUT_VOLUME = 0x02;
    public static final byte AUTO_MIC = 0x03;
    public static final byte USERBITS_FLAGS = 0x04;
    public static final byte ACTIVE_USERBITS = 0x05;
    public static final byte PRESET_USERBITS = 0x06;
    public static final byte RTC_TIME = 0x08;
    public static final byte FRAMERATE = 0x0A;
    public static final byte DEVICE_ICON = 0x10;
    public static final byte FIRMWARE = 0x21;
    public static final byte DEVICE_NAME = 0x30;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        default void onConnectionStateChanged(int state) {
        }

        /** The status byte the device reports after a record command. */
        default void onDeviceStatusByte(byte status) {
        }

        /** Every reply frame: its id and payload. */
        default void onRawDataRead(byte command, byte[] payload) {
        }

        /** The link dropped with this GATT status (not a disconnect the app asked for). */
        default void onConnectionError(int status) {
        }

        /** The battery as a device on USB reports it (core.UsbSyncManager). */
        default void onBatteryInfoRead(BatteryInfo batteryInfo) {
        }

        /** Whether the device is generating timecode, as a device on USB reports it. */
        default void onDeviceModeRead(boolean running) {
        }
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic link;
    private int state;
    private boolean writing;

    public DeviceManager(Intent intent, Listener listener) {
        this.listener = listener;
        String address = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
        BluetoothAdapter adapter = ((BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        setState(1);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(App.getAppContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            listener.onConnectionStateChanged(newState);
        }
    }

    public boolean isConnected() {
        return state >= 2;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        pending.clear();
        setState(0);
    }

    private void write(byte command, byte... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = command;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        pending.add(frame);
        writeNext();
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        if (state == 3 && !writing && !pending.isEmpty()) {
            writing = true;
            link.setValue(pending.poll());
            gatt.writeCharacteristic(link);
        }
    }

    @Override
    public void writeRecordCommand(byte command) {
        write(RECORD, command);
    }

    public void writeVerifyConnection() {
        write(VERIFY_SESSION);
    }

    /** startTime (h, m, s) sets the master's timecode; null keeps its running timecode. */
    public void writeSyncMasterMode(byte key, FrameRate frameRate, byte[] startTime) {
        byte[] head = {1, 1, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0),
                (byte) (frameRate.isDropFrame() ? 1 : 0), (byte) (startTime == null ? 0 : 1)};
        byte[] payload = Arrays.copyOf(head, head.length + (startTime == null ? 0 : 3));
        if (startTime != null) {
            System.arraycopy(startTime, 0, payload, head.length, 3);
        }
        write(SET_SYNC_ENGINE, payload);
    }

    public void writeSyncSlaveMode(byte key, FrameRate frameRate) {
        write(SET_SYNC_ENGINE, (byte) 1, (byte) 0, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0),
                (byte) (frameRate.isDropFrame() ? 1 : 0));
    }

    public void readSettings() {
        writeVerifyConnection();
        for (byte command : new byte[]{FRAMERATE, DEVICE_NAME, DEVICE_ICON, FIRMWARE, ACTIVE_USERBITS}) {
            write(command);
        }
    }

    public void writeTimecode(byte[] timecode) {
        write(SET_TIMECODE, timecode);
    }

    public void writeRtcTime(byte[] clock) {
        write(RTC_TIME, clock);
    }

    public void writeFrameRate(FrameRate frameRate) {
        write(FRAMERATE, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0), (byte) (frameRate.isDropFrame() ? 1 : 0));
    }

    public void writeAutoPowerOff(byte hours) {
        write(AUTO_POWER_OFF, hours);
    }

    public void writeOutputVolume(byte volume) {
        write(OUTPUT_VOLUME, volume);
    }

    public void writeAutoMic(boolean on) {
        write(AUTO_MIC, (byte) (on ? 1 : 0));
    }

    public void writeUserBits(byte flags, byte[] preset) {
        write(PRESET_USERBITS, preset);
        write(USERBITS_FLAGS, flags);
        write(ACTIVE_USERBITS);
    }

    public void writeDeviceName(String name) {
        write(DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8));
    }

    public void writeDeviceIcon(byte icon) {
        write(DEVICE_ICON, icon);
    }

    @SuppressWarnings("deprecation")
    private void enableReplies(BluetoothGatt discovered) {
        BluetoothGattService service = discovered.getService(BleUuids.SYNC_SERVICE);
        if (service == null) {
            Logger.error("no Tentacle service on %s", discovered.getDevice().getAddress());
            disconnect();
            return;
        }
        link = service.getCharacteristic(BleUuids.LINK_CHARACTERISTIC);
        BluetoothGattCharacteristic replies = service.getCharacteristic(BleUuids.TIME_CHARACTERISTIC);
        discovered.setCharacteristicNotification(replies, true);
        BluetoothGattDescriptor configuration = replies.getDescriptor(CLIENT_CONFIGURATION);
        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        discovered.writeDescriptor(configuration);
    }

    private void onReply(byte[] frame) {
        if (frame == null || frame.length < 2) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(frame, 2, Math.min(frame.length, 2 + (frame[1] & 0xFF)));
        if (frame[0] == RECORD && payload.length > 0) {
            listener.onDeviceStatusByte(payload[0]);
        }
        listener.onRawDataRead(frame[0], payload);
    }

    /** Each event is handled on the main thread, in order, for the connection still open. */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        private void post(BluetoothGatt from, Runnable event) {
            handler.post(() -> {
                if (from == gatt) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            post(from, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(2);
                    from.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onConnectionError(status);
                    }
                    disconnect();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            post(from, () -> enableReplies(from));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            post(from, () -> {
                setState(3);
                writeNext();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            post(from, () -> {
                writing = false;
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(from, () -> onReply(value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            post(from, () -> onReply(value));
        }
    };
}
