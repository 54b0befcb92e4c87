/*
 * Runs one wireless sync at a time over the paired devices that can be reached, and reports to a
 * Listener that is kept for the whole run. startSync filters and orders the devices, picks the
 * first blocking error (if any), then fills the queue and calls syncNext. Each device gets its own
 * DeviceManager and moves through three steps: wait for the ready state, verify the session, then
 * set master or slave mode. A success reply moves on to the next device, and any failure or the
 * timeout ends the whole run. All of this shares the fields key, frameRate, startTime, first,
 * current and manager, and these stay valid only while active is true.
 */
package core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.App;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

import device.DeviceManager;
import model.WirelessSyncCallback;
import timecode.sync.DeviceDatabase.DeviceRecord;
import timecode.sync.FrameRate;

/**
 * Wireless sync of the paired devices in range (as V1 does it): a new session key, then one
 * device after the other is connected, verifies the session and is set to the sync engine's
 * master mode (the first device: the given master, or, without one, the first device starting
 * at the phone's time of day) or to slave mode with the same key and frame rate, so that it
 * takes over the master's timecode. The outcome goes to the Listener (see WirelessSyncError for
 * the codes).
 */
public class WirelessSyncManager {
    /** Devices advertising an older protocol version cannot take part. */
    private static final int MIN_PROTOCOL_VERSION = 1;
    /**
     * Per-device time limit. syncNext re-arms it for each device, so a device that does not finish
     * its steps within 10000 ms stops the whole run with code 5.
     */
    private static final long TIMEOUT_MS = 10000;

    public interface Listener {
        void onWirelessSyncStarted();

        void onWirelessSyncFailed(WirelessSyncError error);

        void onWirelessSyncDone();
    }

    private static WirelessSyncManager instance;
    private final App app;
    /**
     * The Handler runs on the main looper, so the timeout (and the fail(5) it calls) runs on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<TentacleAdvertisement> queue = new ArrayDeque<>();
    private Listener listener;
    private FrameRate frameRate;
    private byte key;
    private byte[] startTime;
    /**
     * Stays true until the first device verifies, so exactly one device per run gets master mode.
     */
    private boolean first;
    /**
     * The device now being synced. The DeviceManager callbacks compare against it to drop events
     * from the managers of earlier devices.
     */
    private TentacleAdvertisement current;
    private DeviceManager manager;
    private boolean active;

    private WirelessSyncManager(App app) {
        this.app = app;
    }

    /** One per application. */
    public static synchronized WirelessSyncManager getInstance() {
        // The singleton is rebuilt when App.getInstance() returns a different object. Any sync
        // state held by the old instance is not carried over.
        if (instance == null || instance.app != App.getInstance()) {
            instance = new WirelessSyncManager(App.getInstance());
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    private static String names(ArrayList<TentacleAdvertisement> devices) {
        StringBuilder names = new StringBuilder();
        for (TentacleAdvertisement device : devices) {
            // Joins the names with ", ", for example devices A and B give "A, B". An empty list
            // gives "".
            names.append(names.length() == 0 ? "" : ", ").append(device.getName());
        }
        return names.toString();
    }

    /**
     * masterAddress: the device whose timecode the others take over (null: the phone's time);
     * syncSelectedOnly: only the master and the devices in red mode take part.
     */
    public void startSync(FrameRate frameRate, WirelessSyncCallback callback, String masterAddress,
                          boolean syncSelectedOnly, Listener listener) {
        // A second call during a run fails with code 2 on the new listener and leaves the running
        // sync and its listener unchanged.
        if (active) {
            listener.onWirelessSyncFailed(new WirelessSyncError(2, ""));
            return;
        }
        ArrayList<TentacleAdvertisement> devices = new ArrayList<>();
        ArrayList<TentacleAdvertisement> tooOld = new ArrayList<>();
        ArrayList<TentacleAdvertisement> recording = new ArrayList<>();
        for (DeviceRecord entry : DeviceDatabase.getInstance().getEntries()) {
            TentacleDevice device = DeviceDatabase.getDeviceForEntry(entry);
            TentacleAdvertisement advertisement = device == null ? null : device.getAdvertisement();
            // Skipped: entries with no advertisement and unavailable devices. With
            // syncSelectedOnly, green-mode devices are also skipped, except the master.
            if (advertisement == null || DeviceUtils.isUnavailable(device)
                    || syncSelectedOnly && advertisement.isGreenMode() && !entry.identifier.equals(masterAddress)) {
                continue;
            }
            // The master is inserted at index 0 and the others are appended, so A, M (master), B
            // gives [M, A, B]. If the master was skipped, index 0 is another device, and that
            // leads to code 3.
            devices.add(entry.identifier.equals(masterAddress) ? 0 : devices.size(), advertisement);
            if (advertisement.getVersion() < MIN_PROTOCOL_VERSION) {
                tooOld.add(advertisement);
            }
            if (advertisement.getProductId() == 2 && advertisement.getDeviceStateTrackE() == 4) {
                recording.add(advertisement);
            }
        }
        // Only the first matching error is reported, in this priority: 1, 3, 4, 8. The too-old and
        // recording lists only hold devices that were not skipped.
        WirelessSyncError error = devices.isEmpty() ? new WirelessSyncError(1, "")
                : masterAddress != null && !devices.get(0).getIdentifier().equals(masterAddress) ? new WirelessSyncError(3, "")
                : !tooOld.isEmpty() ? new WirelessSyncError(4, names(tooOld))
                : !recording.isEmpty() ? new WirelessSyncError(8, names(recording)) : null;
        if (error != null) {
            listener.onWirelessSyncFailed(error);
            return;
        }
        this.listener = listener;
        this.frameRate = frameRate;
        // One random byte out of 256 values. The master and every slave get the same key for this
        // run.
        key = (byte) new SecureRandom().nextInt(256);
        Calendar now = Calendar.getInstance();
        // Without a master the phone clock is sent as hour, minute and second bytes, so 14:05:09
        // gives {14, 5, 9}. With a master, null is passed on to writeSyncMasterMode.
        startTime = masterAddress != null ? null : new byte[]{(byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
        queue.clear();
        queue.addAll(devices);
        first = true;
        active = true;
        listener.onWirelessSyncStarted();
        // Synchronous call: the first device's connection starts before startSync returns.
        syncNext();
    }

    /**
     * Stops the run without calling the listener.
     */
    public void cancel() {
        if (active) {
            end();
        }
    }

    /**
     * One Runnable instance is kept so that removeCallbacks can find the timeout that was posted.
     */
    private final Runnable timeout = () -> fail(5);

    /**
     * Resets the run state and disconnects, but does not notify anyone. Callers report the outcome
     * after calling it.
     */
    private void end() {
        active = false;
        queue.clear();
        current = null;
        handler.removeCallbacks(timeout);
        if (manager != null) {
            manager.disconnect();
            manager = null;
        }
    }

    private void fail(int code) {
        // The name is read first because end() sets current to null.
        String name = current.getName();
        end();
        listener.onWirelessSyncFailed(new WirelessSyncError(code, name));
    }

    private void syncNext() {
        handler.removeCallbacks(timeout);
        // current is replaced before the old manager disconnects. Its callbacks, such as state 0,
        // then fail the current != device check and cannot trigger fail(6).
        DeviceManager previous = manager;
        current = queue.poll();
        if (previous != null) {
            previous.disconnect();
        }
        // Queue empty: every device finished, so the run ends with success.
        if (current == null) {
            end();
            listener.onWirelessSyncDone();
            return;
        }
        final TentacleAdvertisement device = current;
        Intent intent = new Intent().putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", device.getIdentifier());
        handler.postDelayed(timeout, TIMEOUT_MS);
        manager = new DeviceManager(intent, new DeviceManager.Listener() {
            @Override
            public void onConnectionStateChanged(int state) {
                if (current != device) {
                    return;
                }
                // State 3 means ready, so the session is verified. State 0 means the connection
                // dropped, which fails with code 6. Other states keep waiting under the timeout.
                if (state == 3) {
                    manager.writeVerifyConnection();
                } else if (state == 0) {
                    fail(6);
                }
            }

            @Override
            public void onRawDataRead(byte command, byte[] payload) {
                if (current != device) {
                    return;
                }
                // A reply counts as success only when its first byte is 0. An empty payload counts
                // as failure.
                boolean ok = payload.length > 0 && payload[0] == 0;
                // A successful verify sets master mode on the first device and slave mode on the
                // others. A successful engine set moves on to the next device. Any other command
                // or any failed reply gives code 7.
                if (command == DeviceManager.VERIFY_SESSION && ok && first) {
                    first = false;
                    manager.writeSyncMasterMode(key, frameRate, startTime);
                } else if (command == DeviceManager.VERIFY_SESSION && ok) {
                    manager.writeSyncSlaveMode(key, frameRate);
                } else if (command == DeviceManager.SET_SYNC_ENGINE && ok) {
                    syncNext();
                } else {
                    fail(7);
                }
            }
        });
    }
}
