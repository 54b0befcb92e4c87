/*
 * Opens a GATT link to one Tentacle device, queues command frames and turns each notified reply
 * into listener calls. Every command method builds its frame through write, which appends it to
 * pending. writeNext sends the head of the queue only once the state is 3 and no earlier write is
 * still unacknowledged, and each write acknowledgement releases the next frame. GATT callbacks are
 * reposted to the main looper and are dropped unless they come from the gatt still held. Replies
 * go through onReply, which reports status bytes and refusals, passes payloads to onValue for
 * decoding and always ends with the raw frame.
 */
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
import java.util.Locale;
import java.util.UUID;

import app.keys.BleUuids;
import logging.Logger;
import model.AudioEngineStatus;
import model.BatteryInfo;
import model.DeviceStatus;
import model.ErrorInfo;
import model.FileInfo;
import model.MediaIndex;
import model.SdCardStatus;
import model.StatusUpdate;
import timecode.sync.FrameRate;
import util.ByteUtils;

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
 * A Timebar (product 3) takes 0x00, 0x0A, 0x10, 0x21 and 0x30 as a Sync E does and answers a read
 * of BATTERY (0x2B: percent, charging) as a Track E reports it; for its controller (the ids are
 * this app's choice: a free id beside FRAMERATE, RECORD's payloads and status bytes carried on):
 * <pre>
 *  0x0B TIMECODE_SOURCE   read only              reply: 0 internal clock, 1 external (LTC in), 2 wireless sync
 *  0x70 RECORD            0 stop, 1 record, 2 play (also resumes), 3 pause; no payload reads
 *                                                reply: the status byte (3 idle, 4 recording, 5 playing, 6 paused)
 * </pre>
 * A Track E's values (the same rule: a frame without payload reads, one with a payload sets, each
 * reply carries the value; floats are 4 bytes little endian, u16 2 bytes little endian; 0x00's
 * reply is its running timecode h, m, s, f; 0x10, 0x21 (version text like "1.1.0") and 0x30 (a
 * name of up to 12 bytes) as above):
 * <pre>
 *  0x0C RECORDING_GAIN_RANGE  read            reply: gain, min, max (floats, dB)
 *  0x0D RECORDING_GAIN        gain (float)    reply: gain
 *  0x2B BATTERY               (report)        percent, charging
 *  0x33 MODEL                 (report)        e.g. "Track E"
 *  0x34 SERIAL_NUMBER         (report)        serial number
 *  0x60 HEADPHONE_VOLUME      dB (float)      reply: dB
 *  0x61 LED_BRIGHTNESS        limit 25..255   reply: limit
 *  0x62 LIMITER               0 off, 1 on     reply: state
 *  0x63 INPUT_MODE            0, 1            reply: mode
 *  0x64 PRE_AMP_LEVEL         0..2            reply: level
 *  0x65 SENSITIVITY           0, 1            reply: sensitivity
 *  0x66 OUTPUT_ROUTE          0, 1            reply: route
 *  0x67 USER_SWITCH           0..3            reply: assignment
 *  0x68 LOW_CUT               0 off, 1 on     reply: state
 *  0x69 FILE_TYPE             (report)        0 32-bit float, 1 24-bit
 *  0x6A AUDIO_ENGINE_STATUS   6 codes         reply: the 6 codes (all 0: no error)
 *  0x6B RESET_STATE           0               reply: 0 (the SD card is set up anew)
 *  0x6C RESET_DEVICE          no payload      reply: 0 (settings back to their defaults)
 *  0x6D REPORTS               1 on, 0 off     reply: the state; while on, the device notifies
 *                                             all its values once, then its running values
 *                                             (status byte, timecode, levels, battery, recording
 *                                             time or playback position) every 100 ms
 *  0x71 PLAYBACK_CONTROL      direction, speed (0 halted)   reply: the same
 *  0x72 PLAYBACK_POSITION     seconds (float) reply / report: seconds
 *  0x74 RECORDING_TIME        (report)        seconds (float)
 *  0x75 FILE_INFO             read            duration of the playback file (float, s)
 *  0x76 STATUS_DETAILS        read            SD card present, formatted by older firmware
 *  0x77 MEDIA_INDEX           read            recording index, playback index (u16, 0xFFFF none)
 *  0x78 LEVELS                (report)        level, peak (signed dB)
 *  0x79 METER                 (report)        1 the input meter is on, 0 off (during playback)
 * </pre>
 * Status bytes: 3 idle, 4 recording, 5 playback, 8 saving a recording, 0x80 and up errors (0x91:
 * the SD card was formatted by an older firmware).
 * Connection states passed to the listener: 0 disconnected, 1 connecting, 2 connected, 3 ready
 * (services found, notifications on; commands written before that wait). Every callback comes
 * on the main thread.
 */
public class DeviceManager implements DeviceCommands, SyncECommands {
    /**
     * Frame ids from the class comment: each is byte 0 of a frame, and onValue switches on it.
     */
    public static final byte RECORD = 0x70;
    public static final byte VERIFY_SESSION = 0x51;
    public static final byte SET_SYNC_ENGINE = 0x41;
    /**
     * 0xFF does not fit a signed byte, so the cast stores -1, and frame[0] compares equal only to
     * that value.
     */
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
    public static final byte TIMECODE_SOURCE = 0x0B;
    public static final byte DEVICE_ICON = 0x10;
    public static final byte FIRMWARE = 0x21;
    public static final byte DEVICE_NAME = 0x30;
    public static final byte RECORDING_GAIN_RANGE = 0x0C;
    public static final byte RECORDING_GAIN = 0x0D;
    public static final byte BATTERY = 0x2B;
    public static final byte MODEL = 0x33;
    public static final byte SERIAL_NUMBER = 0x34;
    public static final byte HEADPHONE_VOLUME = 0x60;
    public static final byte LED_BRIGHTNESS = 0x61;
    public static final byte LIMITER = 0x62;
    public static final byte INPUT_MODE = 0x63;
    public static final byte PRE_AMP_LEVEL = 0x64;
    public static final byte SENSITIVITY = 0x65;
    public static final byte OUTPUT_ROUTE = 0x66;
    public static final byte USER_SWITCH = 0x67;
    public static final byte LOW_CUT = 0x68;
    public static final byte FILE_TYPE = 0x69;
    public static final byte AUDIO_ENGINE_STATUS = 0x6A;
    public static final byte RESET_STATE = 0x6B;
    public static final byte RESET_DEVICE = 0x6C;
    public static final byte REPORTS = 0x6D;
    public static final byte PLAYBACK_CONTROL = 0x71;
    public static final byte PLAYBACK_POSITION = 0x72;
    public static final byte RECORDING_TIME = 0x74;
    public static final byte FILE_INFO = 0x75;
    public static final byte STATUS_DETAILS = 0x76;
    public static final byte MEDIA_INDEX = 0x77;
    public static final byte LEVELS = 0x78;
    public static final byte METER = 0x79;
    /**
     * The standard client characteristic configuration descriptor; enableReplies writes
     * ENABLE_NOTIFICATION_VALUE to it so that the device starts notifying replies.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every method has an empty default, so a screen overrides only what it shows.
     */
    public interface Listener {
        /**
         * Gets 0 to 3 once per change, because setState drops a repeat of the current state.
         */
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

        /** The device refused a command (0xFF reply) or the session (VERIFY_SESSION not 0). */
        default void onCommandRefused(byte command) {
        }

        /** The Track E's values, as listed above (the others are not sent by this protocol). */
        default void onTimecodeRead(String timecode) {
        }

        /**
         * Fed from a 0x10 reply's first payload byte.
         */
        default void onDeviceIconRead(byte icon) {
        }

        /**
         * For every 0x30 reply both name methods are called, this one first, with the same UTF-8
         * text.
         */
        default void onDeviceNameChanged(String name) {
        }

        default void onDeviceNameUpdate(String name) {
        }

        default void onDeviceModelRead(String model) {
        }

        default void onSerialNumberRead(String serialNumber) {
        }

        default void onFirmwareVersionRead(String version) {
        }

        default void onDeviceAddressRead(String address) {
        }

        /**
         * Called for both 0x0C and 0x0D, and id tells which: a 0x0C payload holds gain, min and
         * max, while a 0x0D payload holds only the gain.
         */
        default void onRecordingGainRead(byte[] payload, byte id) {
        }

        default void onConnectionFlagsRead(boolean flagA, boolean flagB) {
        }

        default void onStatusUpdate(StatusUpdate statusUpdate) {
        }

        default void onDeviceStatusARead(DeviceStatus status) {
        }

        default void onDeviceStatusBRead(DeviceStatus status) {
        }

        default void onSdCardStatusRead(SdCardStatus sdCardStatus) {
        }

        default void onFileInfoRead(FileInfo fileInfo) {
        }

        default void onMediaIndexRead(MediaIndex mediaIndex) {
        }

        /**
         * For a 0x78 report, onLevelRead and this method both get byte 0, and onPeakLevelRead then
         * gets byte 1.
         */
        default void onWaveformRead(byte level) {
        }

        default void onLevelRead(byte level) {
        }

        default void onPeakLevelRead(byte peak) {
        }

        default void onAudioEngineStatusRead(AudioEngineStatus audioEngineStatus) {
        }

        default void onPlaybackPositionRead(float seconds) {
        }

        /**
         * The 0x74 payload exactly as it arrived, a little endian float that is not decoded here.
         */
        default void onRecordingTimeRead(byte[] time) {
        }

        default void onPlaybackSpeedRead(byte speed, byte direction) {
        }

        default void onFileTypeRead(byte fileType) {
        }

        default void onLimiterRead(byte state) {
        }

        default void onHeadphoneVolumeRead(float volume) {
        }

        default void onLowCutRead(byte state) {
        }

        default void onOutputRouteRead(byte route) {
        }

        /**
         * Fed from a 0x64 (PRE_AMP_LEVEL) reply.
         */
        default void onInputPreAmpRead(byte level) {
        }

        /**
         * Fed from a 0x79 report: true for any non-zero byte.
         */
        default void onMeterEnabledChanged(boolean enabled) {
        }

        /**
         * The 0x65 byte is widened to int, so a byte above 0x7F arrives negative.
         */
        default void onSensitivityRead(int sensitivity) {
        }

        default void onProximityReading(int value) {
        }

        default void onOutputLevelRead(int level) {
        }

        /**
         * Fed from a 0x63 (INPUT_MODE) reply.
         */
        default void onInputSelectRead(byte input) {
        }

        default void onLastStatusByteRead(byte status) {
        }

        default void onErrorRead(ErrorInfo errorInfo) {
        }
    }


    /**
     * Called with no null check, already during the constructor, so it must not be null.
     */
    private final Listener listener;
    /**
     * Main-looper handler that every GATT callback is reposted to, which keeps the callbacks in
     * arrival order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Frames waiting to be written, oldest first. write fills it in any state, writeNext drains it
     * only in state 3, and disconnect empties it.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    /**
     * The open connection, or null after disconnect. post compares each callback's gatt with it to
     * drop events from a closed connection.
     */
    private BluetoothGatt gatt;
    /**
     * The characteristic that frames are written to. enableReplies finds it before state 3 can let
     * writeNext use it.
     */
    private BluetoothGattCharacteristic link;
    /**
     * Only setState changes this. writeNext sends only at 3, while isConnected counts both 2 and
     * 3.
     */
    private int state;
    /**
     * True from sending a frame until its onCharacteristicWrite arrives. This keeps one write in
     * flight, since an Android GATT connection handles one operation at a time.
     */
    private boolean writing;

    public DeviceManager(Intent intent, Listener listener) {
        this.listener = listener;
        // A missing or malformed address makes getRemoteDevice throw.
        String address = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
        BluetoothAdapter adapter = ((BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The listener hears state 1 here, on the calling thread and before the constructor
        // returns; every later state comes through posted GATT events.
        setState(1);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt now. callback is already set even
        // though it is declared further down, because field initializers run before the
        // constructor body.
        gatt = device.connectGatt(App.getAppContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Reports only real changes, so a second disconnect or a repeated descriptor write tells the
     * listener nothing new.
     */
    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            listener.onConnectionStateChanged(newState);
        }
    }

    public boolean isConnected() {
        // True from the moment the link comes up (2), although frames only go out once
        // notifications are on (3).
        return state >= 2;
    }

    /**
     * Closing the gatt and setting it to null makes post drop any callback still queued for it. So
     * a disconnect the app asks for never reaches onConnectionError, and queued frames are
     * discarded.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        pending.clear();
        setState(0);
    }

    /** A frame without payload reads the value; the Timebar's view model writes its commands so. */
    public void write(byte command, byte... payload) {
        // Layout is id, payload length, then payload. For example, write(RECORD, (byte) 1) queues
        // {0x70, 1, 1}, and write(FIRMWARE) queues {0x21, 0}, which is a read.
        byte[] frame = new byte[payload.length + 2];
        frame[0] = command;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        // Frames are queued even before the link is ready; writeNext holds them until state 3.
        pending.add(frame);
        writeNext();
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        // Sends at most one frame per call. The next one follows from onCharacteristicWrite, or
        // from onDescriptorWrite when the link first becomes ready.
        if (state == 3 && !writing && !pending.isEmpty()) {
            writing = true;
            // Uses the deprecated setValue and writeCharacteristic pair, hence the suppression;
            // poll takes the frame off the queue as it is sent.
            link.setValue(pending.poll());
            gatt.writeCharacteristic(link);
        }
    }

    @Override
    public void writeRecordCommand(byte command) {
        write(RECORD, command);
    }

    @Override
    public void writePlaybackMode(byte mode) {
        // Sends {mode, 1}: the direction, then speed 1, which is normal speed.
        write(PLAYBACK_CONTROL, mode, (byte) 1);
    }

    @Override
    public void writePlaybackControl(byte[] control) {
        write(PLAYBACK_CONTROL, control);
    }

    @Override
    public void readRecordingGain() {
        // The frame has no payload, so it is a read of gain, min and max together.
        write(RECORDING_GAIN_RANGE);
    }

    @Override
    public void writeRecordingGain(byte[] gain) {
        write(RECORDING_GAIN, gain);
    }

    @Override
    public void readFileInfo() {
        write(FILE_INFO);
    }

    @Override
    public void readLimiter() {
        write(LIMITER);
    }

    @Override
    public void readStatusDetails() {
        write(STATUS_DETAILS);
    }

    @Override
    public void readMediaIndex() {
        write(MEDIA_INDEX);
    }

    @Override
    public void writeUserSwitchAssignment(byte assignment) {
        write(USER_SWITCH, assignment);
    }

    @Override
    public void writeResetState(byte state) {
        // The parameter shadows the field state: it becomes the payload, and the connection state
        // is left alone.
        write(RESET_STATE, state);
    }

    @Override
    public void resetDevice() {
        write(RESET_DEVICE);
    }

    @Override
    public void writeAudioEngineStatus(byte[] status) {
        write(AUDIO_ENGINE_STATUS, status);
    }

    @Override
    public void writeLedBrightnessLimit(byte[] limit) {
        write(LED_BRIGHTNESS, limit);
    }

    @Override
    public void writeHeadphoneVolume(byte[] volume) {
        write(HEADPHONE_VOLUME, volume);
    }

    @Override
    public void writePlaybackPosition(byte[] seconds) {
        write(PLAYBACK_POSITION, seconds);
    }

    @Override
    public void writeInputMode(byte mode) {
        write(INPUT_MODE, mode);
    }

    @Override
    public void writeLowCut(byte lowCut) {
        write(LOW_CUT, lowCut);
    }

    @Override
    public void writeLimiter(byte limiter) {
        write(LIMITER, limiter);
    }

    @Override
    public void writePreAmpLevel(byte level) {
        write(PRE_AMP_LEVEL, level);
    }

    @Override
    public void writeSensitivity(byte sensitivity) {
        write(SENSITIVITY, sensitivity);
    }

    @Override
    public void writeOutputRoute(byte route) {
        write(OUTPUT_ROUTE, route);
    }

    /** Asks the device to report its values (see REPORTS) or to stop. */
    public void writeReports(boolean on) {
        // While reports are on, each notified report is decoded by onReply exactly like a reply.
        write(REPORTS, (byte) (on ? 1 : 0));
    }

    public void writeVerifyConnection() {
        // A non-zero first byte in the reply becomes onCommandRefused(VERIFY_SESSION) in onReply.
        write(VERIFY_SESSION);
    }

    /** startTime (h, m, s) sets the master's timecode; null keeps its running timecode. */
    public void writeSyncMasterMode(byte key, FrameRate frameRate, byte[] startTime) {
        // The head is 1, 1 (master), key, fps, ntsc, drop, and then 1 if a start time follows or 0
        // if not.
        byte[] head = {1, 1, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0),
                (byte) (frameRate.isDropFrame() ? 1 : 0), (byte) (startTime == null ? 0 : 1)};
        // copyOf pads three zero bytes when a start time follows, and arraycopy fills them. For
        // example, a start of 10:00:00 gives {1, 1, key, fps, ntsc, drop, 1, 10, 0, 0}. Only the
        // first three bytes of startTime are used.
        byte[] payload = Arrays.copyOf(head, head.length + (startTime == null ? 0 : 3));
        if (startTime != null) {
            System.arraycopy(startTime, 0, payload, head.length, 3);
        }
        write(SET_SYNC_ENGINE, payload);
    }

    public void writeSyncSlaveMode(byte key, FrameRate frameRate) {
        // Slave mode sends six payload bytes and no start-time flag.
        write(SET_SYNC_ENGINE, (byte) 1, (byte) 0, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0),
                (byte) (frameRate.isDropFrame() ? 1 : 0));
    }

    public void readSettings() {
        // Queued first, so the session check goes out before the reads. The frames leave in this
        // order, but their replies are dispatched by id, not by position.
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

    /**
     * Queues three frames in order: set the preset, set the flags, then read the active user bits
     * back so the listener sees the result.
     */
    public void writeUserBits(byte flags, byte[] preset) {
        write(PRESET_USERBITS, preset);
        write(USERBITS_FLAGS, flags);
        write(ACTIVE_USERBITS);
    }

    @Override
    public void writeDeviceName(String name) {
        // The name is sent as UTF-8 bytes. The byte limits in the class comment (16 on a Sync E,
        // 12 on a Track E) are left to the caller.
        write(DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeDeviceIcon(byte icon) {
        write(DEVICE_ICON, icon);
    }

    @SuppressWarnings("deprecation")
    private void enableReplies(BluetoothGatt discovered) {
        // A device without the Tentacle service is dropped: the error is logged and disconnect
        // sets the state back to 0, so it never reaches 3.
        BluetoothGattService service = discovered.getService(BleUuids.SYNC_SERVICE);
        if (service == null) {
            Logger.error("no Tentacle service on %s", discovered.getDevice().getAddress());
            disconnect();
            return;
        }
        // Saved for writeNext: frames go to this characteristic, while replies come on the other
        // one.
        link = service.getCharacteristic(BleUuids.LINK_CHARACTERISTIC);
        BluetoothGattCharacteristic replies = service.getCharacteristic(BleUuids.TIME_CHARACTERISTIC);
        // Notifications need both the local setCharacteristicNotification and the descriptor write
        // to the device. Only the completion of the descriptor write, in onDescriptorWrite, moves
        // the state to 3 and releases the queued frames.
        discovered.setCharacteristicNotification(replies, true);
        BluetoothGattDescriptor configuration = replies.getDescriptor(CLIENT_CONFIGURATION);
        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        discovered.writeDescriptor(configuration);
    }

    private void onReply(byte[] frame) {
        // A frame shorter than id plus length byte is ignored without any listener call.
        if (frame == null || frame.length < 2) {
            return;
        }
        // The payload starts at byte 2 and runs for the length byte's count, cut to the bytes
        // actually present. For example, {0x72, 4, a, b, c, d} gives {a, b, c, d}, and a frame
        // that claims 6 bytes but carries 4 still gives those 4. The & 0xFF reads lengths above
        // 127 as unsigned.
        byte[] payload = Arrays.copyOfRange(frame, 2, Math.min(frame.length, 2 + (frame[1] & 0xFF)));
        // The same RECORD payload also goes on to onValue, which has no case for that id.
        if (frame[0] == RECORD && payload.length > 0) {
            listener.onDeviceStatusByte(payload[0]);
        }
        // Because && binds tighter than ||, a refusal is either a 0xFF frame with a payload, which
        // names the refused id in byte 0, or a VERIFY_SESSION reply whose first byte is not 0. A
        // verified session falls through to onValue, which ignores that id.
        if (frame[0] == REFUSED && payload.length > 0 || frame[0] == VERIFY_SESSION && payload.length > 0 && payload[0] != 0) {
            listener.onCommandRefused(frame[0] == REFUSED ? payload[0] : VERIFY_SESSION);
        } else if (payload.length > 0) {
            onValue(frame[0], payload);
        }
        // Every frame that passed the size check ends up here, empty payloads included, after the
        // decoded calls.
        listener.onRawDataRead(frame[0], payload);
    }

    private static int u16At(byte[] payload, int offset) {
        // Reads an unsigned little endian 16-bit value: {0x34, 0x12} gives 0x1234 (4660), and
        // {0xFF, 0xFF} gives 65535, the "none" index.
        return (payload[offset] & 0xFF) | (payload[offset + 1] & 0xFF) << 8;
    }

    /** A Track E value (table above) to its listener call. */
    private void onValue(byte id, byte[] payload) {
        // Built for every id, but only the name, firmware, model and serial number cases use it.
        String text = new String(payload, StandardCharsets.UTF_8);
        // Each case reads as many payload bytes as the table gives for its id; onReply has only
        // made sure there is at least one.
        switch (id) {
            case RECORDING_GAIN_RANGE:
            case RECORDING_GAIN:
                listener.onRecordingGainRead(payload, id);
                break;
            case DEVICE_ICON:
                listener.onDeviceIconRead(payload[0]);
                break;
            case SET_TIMECODE:
                // The bytes are printed as two-digit numbers, so {1, 2, 3, 4} gives "01:02:03:04".
                // Locale.ROOT keeps the digits ASCII whatever the phone's locale.
                listener.onTimecodeRead(String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", payload[0], payload[1], payload[2],
                        payload[3]));
                break;
            case BATTERY:
                // Percent comes from byte 0 and charging from byte 1 being non-zero; the middle
                // argument is always 0 here.
                listener.onBatteryInfoRead(new BatteryInfo((short) payload[0], 0, payload[1] != 0));
                break;
            case DEVICE_NAME:
                listener.onDeviceNameChanged(text);
                listener.onDeviceNameUpdate(text);
                break;
            case FIRMWARE:
                listener.onFirmwareVersionRead(text);
                break;
            case MODEL:
                listener.onDeviceModelRead(text);
                break;
            case SERIAL_NUMBER:
                listener.onSerialNumberRead(text);
                break;
            case HEADPHONE_VOLUME:
                listener.onHeadphoneVolumeRead(ByteUtils.bytesToFloat(payload, 0, 4));
                break;
            case LIMITER:
                listener.onLimiterRead(payload[0]);
                break;
            case INPUT_MODE:
                listener.onInputSelectRead(payload[0]);
                break;
            case PRE_AMP_LEVEL:
                listener.onInputPreAmpRead(payload[0]);
                break;
            case SENSITIVITY:
                listener.onSensitivityRead(payload[0]);
                break;
            case OUTPUT_ROUTE:
                listener.onOutputRouteRead(payload[0]);
                break;
            case LOW_CUT:
                listener.onLowCutRead(payload[0]);
                break;
            case FILE_TYPE:
                listener.onFileTypeRead(payload[0]);
                break;
            case AUDIO_ENGINE_STATUS:
                listener.onAudioEngineStatusRead(new AudioEngineStatus(payload));
                break;
            case PLAYBACK_CONTROL:
                // The payload is direction then speed, but the listener takes speed first, hence
                // the swapped indices.
                listener.onPlaybackSpeedRead(payload[1], payload[0]);
                break;
            case PLAYBACK_POSITION:
                listener.onPlaybackPositionRead(ByteUtils.bytesToFloat(payload, 0, 4));
                break;
            case RECORDING_TIME:
                listener.onRecordingTimeRead(payload);
                break;
            case FILE_INFO:
                listener.onFileInfoRead(new FileInfo(ByteUtils.bytesToFloat(payload, 0, 4)));
                break;
            case STATUS_DETAILS:
                // Byte 0 non-zero means an SD card is present; byte 1 non-zero means it was
                // formatted by older firmware.
                listener.onSdCardStatusRead(new SdCardStatus(payload[0] != 0, payload[1] != 0));
                break;
            case MEDIA_INDEX:
                // The recording index is read from bytes 0-1 and the playback index from bytes
                // 2-3. For example, {5, 0, 0xFF, 0xFF} gives 5 and 65535 (none).
                listener.onMediaIndexRead(new MediaIndex(u16At(payload, 0), u16At(payload, 2)));
                break;
            case LEVELS:
                listener.onLevelRead(payload[0]);
                listener.onWaveformRead(payload[0]);
                listener.onPeakLevelRead(payload[1]);
                break;
            case METER:
                listener.onMeterEnabledChanged(payload[0] != 0);
                break;
        }
    }

    /** Each event is handled on the main thread, in order, for the connection still open. */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // The event runs on the main thread only if from is still the held gatt at that moment.
        // This drops events from a connection that disconnect closed, even if they were queued
        // before it.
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
                // Reports state 2 and starts service discovery, the next step toward state 3.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(2);
                    from.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A drop with a non-success status is reported as an error first. disconnect
                    // then clears everything exactly as if the app had asked for it.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onConnectionError(status);
                    }
                    disconnect();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            // status is not checked here; enableReplies disconnects by itself when the service is
            // missing.
            post(from, () -> enableReplies(from));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            post(from, () -> {
                // Any completed descriptor write marks the link ready, and the first queued frame
                // goes out at once.
                setState(3);
                writeNext();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            post(from, () -> {
                // Ends the write in flight, whatever its status, and sends the next frame. Pacing
                // therefore follows write acknowledgements, not replies.
                writing = false;
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            // In this form the callback hands over the notification's bytes directly.
            post(from, () -> onReply(value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            // The older form carries the bytes in the characteristic. They are taken here, when
            // the callback arrives, so the posted event sees this notification's bytes even if the
            // characteristic's value changes before the event runs.
            byte[] value = characteristic.getValue();
            post(from, () -> onReply(value));
        }
    };
}
