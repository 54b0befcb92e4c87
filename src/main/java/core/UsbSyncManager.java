/*
 * Singleton bridge between a UsbLink and a DeviceManager.Listener. connect registers a detach
 * receiver, reports state 1 and opens the link, and onOpened then reports 2 and 3. Incoming frames
 * are routed by their first byte, with the payload starting at byte 4, and turned into the
 * listener's GATT-style callbacks. The write methods send negative command bytes through send,
 * which does nothing while no link is open. disconnect unregisters the receiver, closes the link,
 * clears the listener and tells that listener 0.
 */
package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.usb.UsbLink;
import device.DeviceManager;
import device.SyncECommands;
import model.BatteryInfo;
import timecode.sync.FrameRate;
import usb.UsbTentacles;

/**
 * The link to a Tentacle on USB, as the Sync E screen opens it (app.usb.UsbLink: the attached
 * device, after the user's permission). Its connection state is 2 while the Sync E screen holds
 * a USB connection open, 1 while it waits for the permission, else 0; unplugging the device
 * closes it. It takes the Sync E commands in the device's USB frames (writes -96 name, -91 frame
 * rate, -89 timecode, -88 user bits preset or flags, -84 volume, -80 clock, -70 auto mic {on,
 * level, 0}, -69 auto power off; an empty frame reads) and hands what the device sends to a
 * device.DeviceManager listener, under the ids of the GATT commands with the same content: 32 name
 * as DEVICE_NAME, 33 firmware as FIRMWARE, 37 FRAMERATE, 39 SET_TIMECODE, 44 OUTPUT_VOLUME, 58
 * {level, on} as AUTO_MIC {on}, 59 AUTO_POWER_OFF, 40 as USERBITS_FLAGS and ACTIVE_USERBITS; the
 * battery voltage (41) as onBatteryInfoRead, the timecode running flag (36) as onDeviceModeRead,
 * a refused write as REFUSED {command}. A Timebar on USB (usb.UsbSession) also has, as this app
 * chose them (the next free reads, written as read | 0x80 like the others): 60 its transport
 * status, written -68 {RECORD's payload}, as RECORD; 61 its timecode source as TIMECODE_SOURCE.
 */
public class UsbSyncManager implements SyncECommands, UsbLink.Receiver {
    private static UsbSyncManager instance;
    /**
     * Reset to 0 by every disconnect, even one that finds no link and so notifies nobody.
     */
    private int connectionState;
    private Context context;
    private UsbLink link;
    /**
     * Set by connect and cleared by disconnect; onFrame drops frames while it is null.
     */
    private DeviceManager.Listener listener;

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any detached device that UsbTentacles accepts closes the link, not only the one this
            // link opened.
            if (device != null && UsbTentacles.isTentacleDevice(device)) {
                disconnect();
            }
        }
    };

    public static synchronized UsbSyncManager getInstance() {
        // Unlike the scanner and the stores, this instance is never replaced once created.
        if (instance == null) {
            instance = new UsbSyncManager();
        }
        return instance;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Opens the link; the listener hears state 1, then 2 and 3 (ready) once it is open. */
    public void connect(Context context, DeviceManager.Listener listener) {
        // Closes any earlier link first, so its listener hears 0 before the new listener is set.
        disconnect();
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Registered before the link opens, so unplugging while the permission is pending also
        // closes it; disconnect unregisters it.
        ContextCompat.registerReceiver(this.context, detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        setState(1);
        link = new UsbLink(this.context, this);
        // If the link is already open, the state reaches 3 before connect returns; otherwise it
        // stays 1 until onOpened is called.
        if (link.isOpen()) {
            onOpened();
        }
    }

    private void setState(int state) {
        connectionState = state;
        // listener is set whenever this runs, since setState is only reached after connect
        // assigned it.
        listener.onConnectionStateChanged(state);
    }

    @Override
    public void onOpened() {
        setState(2);
        // nothing to discover on USB: ready at once
        listener.onConnectionStateChanged(3);
    }

    public void disconnect() {
        connectionState = 0;
        // With no link, only the state is reset: no receiver is unregistered and no listener is
        // told.
        if (link == null) {
            return;
        }
        context.unregisterReceiver(detachReceiver);
        link.close();
        link = null;
        // The listener is cleared before it is told, so frames arriving after this point are
        // dropped by onFrame.
        DeviceManager.Listener closed = listener;
        listener = null;
        closed.onConnectionStateChanged(0);
    }

    public void send(int command, byte... payload) {
        if (link != null) {
            // An empty payload makes the frame a read of that id, as readSettings and poll use it.
            link.send(command, payload, payload.length);
        }
    }

    /**
     * Keeps bytes up to the first zero, or the whole array if there is none; e.g. {'A','B',0,'x'}
     * gives {'A','B'}.
     */
    private static byte[] text(byte[] payload) {
        int end = 0;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        return Arrays.copyOf(payload, end);
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        if (listener == null) {
            return;
        }
        // Bytes 0 to 3 are the frame header: byte 0 is the id, and byte 3 is the status the
        // default branch checks. The backing array is read directly up to limit, so the buffer
        // must start at array index 0.
        byte[] payload = Arrays.copyOfRange(frame.array(), 4, frame.limit());
        switch (frame.get(0)) {
            case 32:
                listener.onRawDataRead(DeviceManager.DEVICE_NAME, text(payload));
                break;
            case 33:
                listener.onRawDataRead(DeviceManager.FIRMWARE, text(payload));
                break;
            case 36:
                // The second payload byte is the running flag; only the value 1 counts as running.
                listener.onDeviceModeRead(payload[1] == 1);
                break;
            case 37:
                listener.onRawDataRead(DeviceManager.FRAMERATE, payload);
                break;
            case 39:
                listener.onRawDataRead(DeviceManager.SET_TIMECODE, payload);
                break;
            case 40:
                // One frame carries the flag byte and then nine preset bytes, split here into two
                // callbacks; it needs at least 10 payload bytes.
                listener.onRawDataRead(DeviceManager.USERBITS_FLAGS, new byte[]{payload[0]});
                listener.onRawDataRead(DeviceManager.ACTIVE_USERBITS, Arrays.copyOfRange(payload, 1, 10));
                break;
            case 41:
                // The voltage comes as two bytes combined as first*100+second, e.g. 3 and 85 give
                // 385; the flag passed is true unless the third byte is 1.
                listener.onBatteryInfoRead(BatteryInfo.fromVoltage(payload[0] * 100 + payload[1], payload[2] != 1));
                break;
            case 44:
                listener.onRawDataRead(DeviceManager.OUTPUT_VOLUME, payload);
                break;
            case 58:
                listener.onRawDataRead(DeviceManager.AUTO_MIC, new byte[]{payload[1]});
                break;
            case 59:
                listener.onRawDataRead(DeviceManager.AUTO_POWER_OFF, payload);
                break;
            case 60:
                listener.onRawDataRead(DeviceManager.RECORD, payload);
                break;
            case 61:
                listener.onRawDataRead(DeviceManager.TIMECODE_SOURCE, payload);
                break;
            default:
                // a write's acknowledgement, or its refusal (status 1)
                if (frame.get(3) != 0) {
                    // Ids not listed here, such as write acknowledgements, are reported only when
                    // the status is non-zero, and then with the id that was refused.
                    listener.onRawDataRead(DeviceManager.REFUSED, new byte[]{frame.get(0)});
                }
                break;
        }
    }

    @Override
    public void readSettings() {
        // Each id goes out as its own empty frame: name and firmware first, then the settings,
        // with battery and the running flag last.
        for (int read : new int[]{32, 33, 37, 40, 44, 58, 59, 41, 36}) {
            send(read);
        }
    }

    /** Asks for what changes by itself: timecode, battery, timecode running. */
    public void poll() {
        send(39);
        send(41);
        send(36);
    }

    @Override
    public void writeTimecode(byte[] timecode) {
        send(-89, timecode);
    }

    @Override
    public void writeRtcTime(byte[] clock) {
        send(-80, clock);
    }

    @Override
    public void writeFrameRate(FrameRate frameRate) {
        // Three bytes: the fps, then 1 for NTSC and 1 for drop frame, each 0 otherwise; e.g. an
        // NTSC drop-frame rate sends {getFps(), 1, 1}.
        send(-91, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0), (byte) (frameRate.isDropFrame() ? 1 : 0));
    }

    @Override
    public void writeAutoPowerOff(byte hours) {
        send(-69, hours);
    }

    @Override
    public void writeOutputVolume(byte volume) {
        send(-84, volume);
    }

    /** V1's auto mic command: on, level 0x16, 0. */
    @Override
    public void writeAutoMic(boolean on) {
        send(-70, (byte) (on ? 1 : 0), (byte) 0x16, (byte) 0);
    }

    @Override
    public void writeUserBits(byte flags, byte[] preset) {
        // Two frames go out under the same command, the preset first and then the one-byte flags,
        // told apart only by payload length.
        send(-88, preset);
        send(-88, flags);
    }

    @Override
    public void writeDeviceName(String name) {
        // Sent as UTF-8 bytes without a terminating zero; the read side cuts at the first zero
        // byte.
        send(-96, name.getBytes(StandardCharsets.UTF_8));
    }
}
