/*
 * Each instance owns at most one connection. The constructor picks a device and either opens it at
 * once or waits for the permission broadcast. A successful open starts a reader thread that runs
 * while a connection is set and closed is false. Frames read on that thread reach the user only
 * through the main-thread handler. send and close are synchronized against each other, and close
 * clears the connection so that the reader and later sends stop.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.belrilix.sync.setup.activity.MainActivity;

import java.nio.ByteBuffer;

/**
 * The USB link to the device: opens the first attached device with a bulk OUT and a bulk IN
 * endpoint on one interface, asking for the user's permission first when it has none. Frames go
 * both ways as [0] command, [1] 0, [2] payload length, [3] status (0 when sent), [4..] payload.
 * A reader thread takes each frame the device sends and hands it, on the main thread, to the
 * MainActivity callback for its command. A link that opens only after the permission answer
 * announces itself with TENTACLE_USB_CONNECTION_UPDATE_ACTION, on which MainActivity reads the
 * device; frames sent before it opened are dropped. Opened for another user (a Receiver), it
 * hands that user every frame and the late opening instead.
 */
public class UsbLink {

    /**
     * The permission answer comes back on this action. The receiver for it is not exported and the
     * intent is limited to this package.
     */
    private static final String PERMISSION_ACTION = "com.belrilix.sync.setup.USB_PERMISSION";
    /**
     * The timeout for each outgoing bulk write, in milliseconds.
     */
    private static final int TIMEOUT_MS = 1000;

    /** What a link opened for another user than V1's MainActivity hears, on the main thread. */
    public interface Receiver {
        /** The link opened after the user allowed it. */
        void onOpened();

        /**
         * Receives the whole frame, header included, with its position at 0.
         */
        void onFrame(ByteBuffer frame);
    }

    private final Context context;
    /**
     * Exactly one of activity and receiver is non-null, depending on which constructor was used.
     */
    private final MainActivity activity;
    private final Receiver receiver;
    private final UsbManager usbManager;
    /**
     * Frames read on the reader thread are posted here, so every callback runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbRequest request;
    private BroadcastReceiver permissionReceiver;
    /**
     * Written on whichever thread opens the link and read by the reader thread and by send. It is
     * null until open succeeds and again after close.
     */
    private volatile UsbDeviceConnection connection;
    /**
     * Once true it stays true: it ends the reader loop, drops frames already posted, and stops a
     * late permission answer from opening the link.
     */
    private volatile boolean closed;

    public UsbLink(MainActivity activity) {
        // In this mode the activity is both the context and the target of every frame.
        this(activity, activity, null);
    }

    public UsbLink(Context context, Receiver receiver) {
        this(context, null, receiver);
    }

    private UsbLink(Context context, MainActivity activity, Receiver receiver) {
        this.context = context;
        this.activity = activity;
        this.receiver = receiver;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Takes the first device with a bulk IN and OUT pair, in whatever order UsbManager lists
        // devices.
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (findEndpoints(candidate)) {
                device = candidate;
                break;
            }
        }
        // With no suitable device the link never opens, so isOpen stays false and send does
        // nothing.
        if (device == null) {
            return;
        }
        // With permission already held the link opens here, and no opening broadcast or onOpened
        // is sent.
        if (usbManager.hasPermission(device)) {
            open();
        } else {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Opens only if the user granted access and close has not run. A denial or a
                    // failed open leaves the link unopened without any notice.
                    if (!closed && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && open()) {
                        if (receiver != null) {
                            receiver.onOpened();
                        } else {
                            activity.sendBroadcast(new Intent("com.belrilix.sync.setup.TENTACLE_USB_CONNECTION_UPDATE_ACTION")
                                    .setPackage(activity.getPackageName()));
                        }
                    }
                }
            };
            ContextCompat.registerReceiver(context, permissionReceiver, new IntentFilter(PERMISSION_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            Intent answer = new Intent(PERMISSION_ACTION).setPackage(context.getPackageName());
            // FLAG_MUTABLE lets the system add the granted extra that onReceive reads to this
            // intent.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE));
        }
    }

    private boolean findEndpoints(UsbDevice candidate) {
        for (int i = 0; i < candidate.getInterfaceCount(); i++) {
            UsbInterface candidateInterface = candidate.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int e = 0; e < candidateInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidateInterface.getEndpoint(e);
                // Only bulk endpoints count. Within one interface, a later endpoint of the same
                // direction replaces an earlier one.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            // Both directions must be on the same interface, because open claims only that one
            // interface.
            if (out != null && in != null) {
                usbInterface = candidateInterface;
                outEndpoint = out;
                inEndpoint = in;
                return true;
            }
        }
        return false;
    }

    private boolean open() {
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null) {
            return false;
        }
        // With force set, claimInterface detaches a kernel driver that holds the interface. If the
        // claim fails, the opened connection is closed so it does not leak.
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close();
            return false;
        }
        // This one request on the IN endpoint is reused for every read the reader thread makes.
        request = new UsbRequest();
        request.initialize(opened, inEndpoint);
        // Published only after the request is ready, because send and the reader check connection
        // first.
        connection = opened;
        // The reader thread ends when receive fails, for example after close.
        new Thread(this::read, "UsbLink reader").start();
        return true;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public synchronized void send(int command, byte[] payload, int length) {
        UsbDeviceConnection link = connection;
        if (closed || link == null) {
            return;
        }
        // Example: command 32 with 3 payload bytes gives a 7-byte frame [32, 0, 3, 0, p0, p1, p2].
        // Bytes 1 and 3 stay 0.
        byte[] frame = new byte[4 + length];
        frame[0] = (byte) command;
        // The length goes in a single byte, so the payload must be 0 to 255 bytes.
        frame[2] = (byte) length;
        // Lets a caller pass a null payload with length 0, as UsbSendTask does.
        if (length > 0) {
            System.arraycopy(payload, 0, frame, 4, length);
        }
        link.bulkTransfer(outEndpoint, frame, frame.length, TIMEOUT_MS);
    }

    public synchronized void close() {
        // Set first, so the reader loop and posted deliveries stop while the connection is being
        // torn down.
        closed = true;
        if (permissionReceiver != null) {
            context.unregisterReceiver(permissionReceiver);
            // Cleared so that a second close does not unregister the receiver twice.
            permissionReceiver = null;
        }
        UsbDeviceConnection link = connection;
        if (link != null) {
            // Cleared before release, so a second close skips this block and receive sees no
            // connection.
            connection = null;
            link.releaseInterface(usbInterface);
            request.close();
            link.close();
        }
    }

    private void read() {
        // One header buffer serves every frame. It is cleared after each frame so the next read
        // fills all four bytes again.
        ByteBuffer header = ByteBuffer.allocate(4);
        while (receive(header)) {
            // Byte 2 is read unsigned: header [33, 0, 5, 0] gives a 9-byte frame, and a length of
            // 200 does not turn negative.
            ByteBuffer frame = ByteBuffer.allocate(4 + (header.get(2) & 0xff));
            frame.put(header.array());
            // A zero-length frame needs no second read. A failed payload read ends the thread
            // without delivering the part already read.
            if (frame.hasRemaining() && !receive(frame)) {
                return;
            }
            frame.rewind();
            // Each frame gets a new buffer, so the posted delivery is not affected by the reads
            // that follow it.
            mainHandler.post(() -> deliver(frame));
            header.clear();
        }
    }

    /** Fills the buffer from its position to its limit with the bytes the device sends next. */
    private boolean receive(ByteBuffer buffer) {
        UsbDeviceConnection link = connection;
        // Fails when the link is closed or not open, when queueing fails, or when requestWait
        // returns some other request. Any of these ends the reader loop.
        return !closed && link != null && request.queue(buffer) && link.requestWait() == request;
    }

    private void deliver(ByteBuffer frame) {
        // Frames posted before close are dropped here.
        if (closed) {
            return;
        }
        // Another user of the link gets every frame raw, with no dispatch by command.
        if (receiver != null) {
            receiver.onFrame(frame);
            return;
        }
        // The command byte picks the MainActivity handler. Commands 18 and 41 both go to the
        // voltage display.
        switch (frame.get(0)) {
            case 15:
                activity.onAuthResponse(frame);
                break;
            case 18:
            case 41:
                activity.displayVoltage(frame);
                break;
            case 32:
                activity.onDeviceName(frame);
                break;
            case 33:
                activity.onFirmwareVersion(frame);
                break;
            case 34:
                activity.onHardwareVersion(frame);
                break;
            case 35:
                activity.onSerialNumberUpdate(frame);
                break;
            case 36:
                activity.onTimecodeRunningUpdate(frame);
                break;
            case 37:
                activity.onFrameRateUpdate(frame);
                break;
            case 39:
                activity.onTimecodeUpdate(frame);
                break;
            case 40:
                activity.onUserBitsUpdate(frame);
                break;
            case 44:
                activity.onVolumeButtonUpdate(frame);
                break;
            case 58:
                activity.onAutoMicUpdate(frame);
                break;
            case 59:
                activity.onDeviceStateUpdate(frame);
                break;
            case 67:
                activity.onDateUpdate(frame);
                break;
            default:
                // a write's acknowledgement: nothing to show
                break;
        }
    }
}
