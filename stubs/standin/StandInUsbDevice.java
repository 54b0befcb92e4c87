/*
 * Acts as a USB timecode device for Robolectric tests. attach() lists it with UsbManager and
 * broadcasts the attach event. Claiming its interface starts a thread that reads the app's request
 * frames and writes replies built from the public fields.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import crypto.block.fixed.SmallBlockCipher;
import crypto.cipher.BlockCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a timecode device on USB (what V1's MainActivity sets up over app.usb.UsbLink, and
 * V2's Sync E screen over core.UsbSyncManager), presented through Robolectric's USB shadows; use it with
 * {@code @Config(shadows = {StandInUsbDevice.Manager.class, StandInUsbDevice.Connection.class})}.
 * attach() lists it in UsbManager (one interface, bulk OUT 0x01, bulk IN 0x81) and broadcasts
 * USB_DEVICE_ATTACHED; when the app claims its interface it answers the app's frames on its own
 * thread, from its own state: its timecode runs on the real clock from the value last set, its
 * clock (RTC) runs from the time last set, writes change the state.
 * Frames both ways: [0] command, [1] 0, [2] payload length, [3] status (0 ok, 1 refused), [4..] payload.
 * Reads (empty request) and reply payloads: 15 challenge (16 bytes) -> 32 bytes of SHAKE128 over it
 * (a device with authentic=false doesn't know the rule and echoes the challenge twice);
 * 18 and 41 battery {volts, hundredths, 1 on battery / 0 charging}; 32 name, 33 firmware,
 * 34 hardware: text and a 0 byte; 35 serial {a, b}; 36 state {0, timecode running};
 * 37 frame rate {fps, ntsc, drop}; 39 timecode {h, m, s, f}; 40 user bits {flags, 0, active
 * digits right to left (8), 0, preset as written (9)}; 44 output volume {0xFF line / 0x01 mic};
 * 58 auto mic {level, on}; 59 auto power off {hours}; 67 date {day, month, year - 2000}.
 * Writes: -96 name, -91 frame rate {fps, ntsc, drop}, -89 timecode {h, m, s, f}, -88 user bits
 * flags {byte} or preset {0, digits right to left (8)}, -84 volume, -80 clock {h, m, s, day,
 * month, year - 2000}, -70 auto mic {on, level, 0}, -69 auto power off. A write that changes what
 * its read shows is answered with that read's reply, any other with {command, 0, 0, status}.
 * User bits flags: bit 7 external, bit 4 preset, bit 5 plus mode 1..4 date (DDMMYY, MMDDYY,
 * DDMMYYYY, MMDDYYYY) from its clock; with neither, or no external source here, digits are 0.
 * As a Timebar on USB (usb.UsbSession) it also reads 60 its transport {state: 3 idle, 4 recording,
 * 5 playing, 6 paused} and 61 its timecode source {timecodeSource}, and takes -68 {0 stop, 1 record,
 * 2 play, 3 pause} by the stand-in Timebar's rule (StandInTentacle.transport).
 */
public class StandInUsbDevice {

    private static final List<StandInUsbDevice> attached = new ArrayList<>();

    public String name = "USB Box", firmware = "03.10", hardware = "2.1";
    public byte[] serial = {1, 42};
    public int transport = 3, timecodeSource, fps = 25, apHours = 4, volume = 0xFF, autoMicLevel = 0x16, userBitsFlags = 0x10, centivolts = 390;
    public boolean ntsc, dropFrame, running = true, autoMic = true, onBattery = true, authentic = true;
    public byte[] preset = {0, 8, 7, 6, 5, 4, 3, 2, 1};
    private double startFrames;
    private long startNanos;
    private Duration clockOffset = Duration.ZERO;
    private final UsbInterface usbInterface = new UsbInterface(0, 0, "timecode", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    private final UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private volatile boolean plugged;
    private Thread server;

    public StandInUsbDevice() {
        this(0x1209);
    }

    /** With vendor id 0x16D0 it is a USB Tentacle to the V2 app (usb.UsbTentacles). */
    public StandInUsbDevice(int vendorId) {
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "timecode", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0001, 0, 0, 0, "Stand-in", "USB timecode box",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        setTimecode(1, 0, 0, 0);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the device in; with permitted=false the app has to ask the user first. */
    public void attach(boolean permitted) {
        plugged = true;
        // UsbManager's list is emptied between tests; the stand-ins no longer in it are gone too
        attached.removeIf(box -> !usbManager().getDeviceList().containsKey(box.device.getDeviceName()));
        attached.add(this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        plugged = false;
        attached.remove(this);
        shadowOf(usbManager()).removeUsbDevice(device);
        if (server != null) {
            server.interrupt();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Sends frames to the app unasked, as the device's own bytes on its bulk IN endpoint. */
    public void push(byte[] frames) {
        shadowOf(connection).writeIncomingData(frames);
    }

    private void serve(UsbDeviceConnection link) {
        ShadowUsbDeviceConnection shadow = shadowOf(link);
        DataInputStream in = new DataInputStream(shadow.getOutgoingDataStream());
        try {
            while (plugged) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] payload = new byte[header[2] & 0xff];
                in.readFully(payload);
                shadow.writeIncomingData(answer(header[0], payload));
            }
        } catch (IOException | IllegalStateException closedOrUnplugged) {
            // the app closed the link or the device was pulled out
        }
    }

    public synchronized void setTimecode(int hours, int minutes, int seconds, int frames) {
        startFrames = StandInTentacle.frameNumber(fps, dropFrame, hours, minutes, seconds, frames);
        startNanos = System.nanoTime();
    }

    public synchronized byte[] timecode() {
        double rate = ntsc ? fps * 1000.0 / 1001.0 : fps;
        return StandInTentacle.label((long) (startFrames + (running ? (System.nanoTime() - startNanos) / 1E9 * rate : 0)), fps, dropFrame);
    }

    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    private static byte[] frame(int command, int status, byte... payload) {
        byte[] frame = Arrays.copyOf(new byte[]{(byte) command, 0, (byte) payload.length, (byte) status}, 4 + payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    private static byte[] text(String value) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8).length + 1);
    }

    synchronized byte[] answer(byte command, byte[] p) {
        switch (command) {
            case 15:
                if (!authentic) {
                    byte[] echo = Arrays.copyOf(p, 2 * p.length);
                    System.arraycopy(p, 0, echo, p.length, p.length);
                    return frame(15, 0, echo);
                }
                BlockCipher shake = new SmallBlockCipher();
                shake.getOutputStream().write(p);
                byte[] answer = new byte[32];
                shake.getInputStream().read(answer);
                return frame(15, 0, answer);
            case 18:
            case 41:
                return frame(command, 0, (byte) (centivolts / 100), (byte) (centivolts % 100), (byte) (onBattery ? 1 : 0));
            case 32:
                return frame(32, 0, text(name));
            case 33:
                return frame(33, 0, text(firmware));
            case 34:
                return frame(34, 0, text(hardware));
            case 35:
                return frame(35, 0, serial);
            case 36:
                return frame(36, 0, (byte) 0, (byte) (running ? 1 : 0));
            case 37:
                return frame(37, 0, (byte) fps, (byte) (ntsc ? 1 : 0), (byte) (dropFrame ? 1 : 0));
            case 39:
                return frame(39, 0, timecode());
            case 40:
                return userBits();
            case 44:
                return frame(44, 0, (byte) volume);
            case 58:
                return frame(58, 0, (byte) autoMicLevel, (byte) (autoMic ? 1 : 0));
            case 59:
                return frame(59, 0, (byte) apHours);
            case 60:
                return frame(60, 0, (byte) transport);
            case 61:
                return frame(61, 0, (byte) timecodeSource);
            case 67:
                LocalDateTime now = clock();
                return frame(67, 0, (byte) now.getDayOfMonth(), (byte) now.getMonthValue(), (byte) (now.getYear() - 2000));
            default:
                int read = Arrays.asList(-96, -91, -89, -88, -84, -80, -70, -69, -68).indexOf((int) command);
                if (read < 0) {
                    return frame(command, 1);
                }
                read = new int[]{32, 37, 39, 40, 44, 67, 58, 59, 60}[read];
                byte[] before = answer((byte) read, p);
                try {
                    if (!write(command, p)) {
                        return frame(command, 1);
                    }
                } catch (RuntimeException outOfRange) {
                    return frame(command, 1);
                }
                byte[] after = answer((byte) read, p);
                return Arrays.equals(before, after) ? frame(command, 0) : after;
        }
    }

    private boolean write(byte command, byte[] payload) {
        int length = command == -96 ? Math.min(Math.max(payload.length, 1), 32) : command == -88 ? (payload.length == 9 ? 9 : 1)
                : command == -91 || command == -70 ? 3 : command == -89 ? 4 : command == -80 ? 6 : 1;
        if (payload.length != length) {
            return false;
        }
        switch (command) {
            case -96:
                name = new String(payload, StandardCharsets.UTF_8);
                break;
            case -91:
                if (payload[0] != 24 && payload[0] != 25 && payload[0] != 30) {
                    return false;
                }
                byte[] now = timecode();
                fps = payload[0];
                ntsc = payload[1] == 1;
                dropFrame = payload[2] == 1;
                setTimecode(now[0], now[1], now[2], now[3]);
                break;
            case -89:
                setTimecode(payload[0], payload[1], payload[2], payload[3]);
                break;
            case -88:
                if (payload.length == 9) {
                    preset = payload.clone();
                } else {
                    userBitsFlags = payload[0] & 0xff;
                }
                break;
            case -84:
                volume = payload[0] & 0xff;
                break;
            case -80:
                clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(2000 + payload[5], payload[4], payload[3], payload[0], payload[1], payload[2]));
                break;
            case -70:
                autoMic = payload[0] == 1;
                autoMicLevel = payload[1];
                break;
            case -68:
                int next = StandInTentacle.transport(transport, payload[0]);
                transport = next < 0 ? transport : next;
                return next >= 0;
            default:
                apHours = payload[0];
                break;
        }
        return true;
    }

    private byte[] userBits() {
        byte[] payload = new byte[20];
        payload[0] = (byte) userBitsFlags;
        String digits = "00000000";
        if ((userBitsFlags & 0x10) != 0) {
            digits = "";
            for (int i = 8; i > 0; i--) {
                digits += Character.forDigit(preset[i] & 0x0f, 16);
            }
        } else if ((userBitsFlags & 0x20) != 0) {
            LocalDateTime now = clock();
            int day = now.getDayOfMonth(), month = now.getMonthValue(), mode = userBitsFlags & 0x07;
            int year = mode > 2 ? now.getYear() : now.getYear() % 100 * 100;
            digits = String.format("%02d%02d%04d", mode % 2 == 1 ? day : month, mode % 2 == 1 ? month : day, year);
        }
        for (int k = 0; k < 8; k++) {
            payload[9 - k] = (byte) Character.digit(digits.charAt(k), 16);
        }
        System.arraycopy(preset, 0, payload, 11, 9);
        return frame(40, 0, payload);
    }

    /** UsbManager as Robolectric shadows it, plus the permission dialog, which the user answers with OK. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent answer) {
            // Android's UsbManager shows the user a dialog and replies only after the user
            // answers. This version grants permission at once and fires the PendingIntent
            // immediately with EXTRA_PERMISSION_GRANTED set to true.
            addOrUpdateUsbDevice(usbDevice, true);
            try {
                answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /**
     * A device connection as Robolectric shadows it; claiming a stand-in's interface plugs the
     * stand-in in. Robolectric's pipes wake a waiting reader only on flush (else after a second),
     * so each transfer is flushed.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface claimed, boolean force) {
            boolean done = super.claimInterface(claimed, force);
            for (StandInUsbDevice box : attached) {
                if (done && box.usbInterface == claimed) {
                    box.connection = realConnection;
                    box.server = new Thread(() -> box.serve(realConnection), "stand-in USB device");
                    box.server.start();
                }
            }
            return done;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            int sent = super.bulkTransfer(endpoint, buffer, length, timeout);
            flush(this, "outgoingDataPipedOutputStream");
            return sent;
        }

        @Override
        public void writeIncomingData(byte[] data) {
            super.writeIncomingData(data);
            flush(ReflectionHelpers.getField(ReflectionHelpers.getField(this, "dataListener"), "this$0"), "incomingDataPipedOutputStream");
        }

        private static void flush(Object shadow, String pipe) {
            try {
                ((PipedOutputStream) ReflectionHelpers.getField(shadow, pipe)).flush();
            } catch (IOException closed) {
                // the other side is gone
            }
        }
    }
}
