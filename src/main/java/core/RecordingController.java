/*
 * Serialises recording requests through a FIFO queue. enqueue starts the next request only when
 * none is current. Each request opens its own DeviceManager and arms a timeout on the main-looper
 * Handler. finish clears current, cancels the timeout, disconnects and moves on to the next
 * request. A request succeeds when the device answers with RECORD. It fails on any other raw data,
 * on a disconnect, or when the ten seconds run out. Callbacks hear onRequestStarted first, then
 * finished or failed.
 */
package core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.App;

import java.util.ArrayDeque;

import device.DeviceManager;
import logging.Logger;

/**
 * Starts and stops recording on Track E devices, one request after the other: connect, send the
 * record command, wait for the status byte the device answers with, disconnect.
 */
public class RecordingController {
    /**
     * Ten seconds from starting a request to its answer, connecting included.
     */
    private static final long TIMEOUT_MS = 10000;

    public interface Callback {
        void onRequestStarted(Request request);

        void onRequestFinished(Request request);

        void onRequestFailed(Request request);
    }

    /** requestId 1 toggles recording, 2 starts it, 3 stops it; the callback may be null. */
    public static class Request {
        private final TentacleDevice device;
        private final int requestId;
        private final Callback callback;

        public Request(TentacleDevice device, int requestId, Callback callback) {
            this.device = device;
            this.requestId = requestId;
            this.callback = callback;
        }

        public TentacleDevice getDevice() {
            return device;
        }
    }

    private static RecordingController instance;
    private final App app;
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The request in progress, or null when idle; listener callbacks compare against it to ignore
     * late events from an earlier request's manager.
     */
    private Request current;
    /**
     * Replaced for each request; finish disconnects whichever manager belongs to the current one.
     */
    private DeviceManager manager;

    private RecordingController(App app) {
        this.app = app;
    }

    /** One per application. */
    public static synchronized RecordingController getInstance() {
        if (instance == null || instance.app != App.getInstance()) {
            instance = new RecordingController(App.getInstance());
        }
        return instance;
    }

    public boolean isBusy() {
        return current != null || !queue.isEmpty();
    }

    public void enqueue(Request request) {
        queue.add(request);
        // While a request is in progress this one waits; finish calls next when that request ends.
        if (current == null) {
            next();
        }
    }

    /**
     * One shared Runnable, so removeCallbacks in finish cancels exactly the pending timeout.
     */
    private final Runnable timeout = () -> finish(false);

    private void next() {
        current = queue.poll();
        if (current == null) {
            return;
        }
        // Captured so the anonymous listener can tell its own request from a later one.
        final Request request = current;
        if (request.callback != null) {
            request.callback.onRequestStarted(request);
        }
        // The advertisement must be present, since both the command and the device address come
        // from it.
        TentacleAdvertisement advertisement = request.device.getAdvertisement();
        // Toggle: stop when the device advertises recording (status 4), else record.
        byte command = (byte) (request.requestId == 2 || request.requestId == 1 && advertisement.getDeviceStateTrackE() != 4 ? 1 : 0);
        Intent intent = new Intent().putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", advertisement.getIdentifier());
        // Armed before connecting, so a connection that never comes up still ends the request.
        handler.postDelayed(timeout, TIMEOUT_MS);
        manager = new DeviceManager(intent, new DeviceManager.Listener() {
            @Override
            public void onConnectionStateChanged(int state) {
                if (current != request) {
                    return;
                }
                // State 3 is the ready state after the connection is set up, the earliest point a
                // write can go out; state 0 means the link closed before an answer.
                if (state == 3) {
                    manager.writeRecordCommand(command);
                } else if (state == 0) {
                    finish(false);
                }
            }

            @Override
            public void onRawDataRead(byte id, byte[] payload) {
                if (current == request) {
                    // The first raw data after the write decides the result: only the RECORD id
                    // counts as success.
                    finish(id == DeviceManager.RECORD);
                }
            }
        });
    }

    private void finish(boolean done) {
        Request request = current;
        // current is cleared before disconnecting, so callbacks the disconnect triggers fail the
        // listener's guard and are ignored.
        current = null;
        handler.removeCallbacks(timeout);
        manager.disconnect();
        if (!done) {
            Logger.warn("recording request %d failed", request.requestId);
        }
        if (request.callback != null) {
            if (done) {
                request.callback.onRequestFinished(request);
            } else {
                request.callback.onRequestFailed(request);
            }
        }
        next();
    }
}
