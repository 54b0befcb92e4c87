/*
 * Backs the device list screen. It joins the shared device factory as a listener and turns scan
 * results, USB state and wireless sync state into LiveData flags and one-shot events for the view,
 * and it also reports device errors. The owning lifecycle drives it. onStart registers a USB
 * attach/detach receiver, refreshes state and posts the refresh and poll runnables. onStop undoes
 * each of these and stops scanning, and onResume handles the first-run prompt. onCleared removes
 * the listener the constructor added, so construction and clearing stay paired. getSyncWarning and
 * toggleRecording are static helpers that read the factory's device lists directly.
 */
package com.garvaren.android.setup.ui.deviceList;

import devicelist.DeviceListListener;
import devicelist.DeviceListReceiver;
import devicelist.DeviceListTask;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import checks.SetupCheck;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.TentacleTimecode;
import com.garvaren.android.sdk.swig.tentaclelibJNI;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.view.RecordButtonView;

import core.RecordingController;
import core.WirelessSyncManager;
import commands.DeviceErrorListener;

import errors.ErrorIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.Logger;

import util.Prefs;

import scan.ScannedDevice;

import status.DeviceItem;
import model.WarningType;

import support.UpdateTask;

import tentacle.DeviceError;
import tentacle.TentacleDeviceFactory;

import usb.UsbTentacles;

import util.LiveEvent;

public class DeviceListActivityViewModel extends AndroidViewModel implements DefaultLifecycleObserver, DeviceErrorListener {
    public int mode = 0;
    /**
     * Defaults to true and is overwritten from the auto-start preference on every onStart.
     */
    public boolean autoStart = true;

    /** 26 normally, 500 when Espresso is on the classpath. */
    public static final int scanIntervalMs;
    /**
     * Static, so each new view model overwrites it with the value of
     * TentacleDeviceFactory.getInstance(), and onCleared synchronizes on whatever it holds at that
     * moment.
     */
    public static TentacleDeviceFactory deviceManager;
    public final WirelessSyncManager session;
    /**
     * Built in a field initializer with this, so the receiver holds the view model before the
     * constructor body runs; it is registered only between onStart and onStop.
     */
    public final DeviceListReceiver usbReceiver = new DeviceListReceiver(0, this);
    public final DeviceListListener listener;

    static {
        int interval;
        // The test check runs once, when the class is initialized, under the App class lock.
        synchronized (App.class) {
            boolean underTest;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                underTest = true;
            } catch (ClassNotFoundException e) {
                underTest = false;
            }
            interval = underTest ? 500 : 26;
        }
        // A static final field must be assigned exactly once on every path, so the result is
        // copied out of the locked block here.
        scanIntervalMs = interval;
    }

    public DeviceListActivityViewModel(Application application) {
        super(application);

        // Field initializers, including the LiveData and handler fields declared further down,
        // have already run right after super(application), so by the time the listener is added
        // every field is set.
        deviceManager = TentacleDeviceFactory.getInstance();
        session = WirelessSyncManager.getInstance();
        TentacleDeviceFactory factory = deviceManager;
        listener = new DeviceListListener(this);
        // The listeners collection is changed under the factory's monitor, the same lock onCleared
        // takes to remove this listener.
        synchronized (factory) {
            factory.listeners.add(listener);
        }
    }

    /** The listener goes with the view model, so the shared factory keeps no cleared one. */
    @Override
    protected void onCleared() {
        synchronized (deviceManager) {
            deviceManager.listeners.remove(listener);
        }
    }

    // =========================================================================
    // LiveData exposed to the view
    // =========================================================================
    // --- Events ---
    public final LiveEvent connectEvent = new LiveEvent();
    public final LiveEvent disconnectEvent = new LiveEvent();
    public final LiveEvent warningEvent = new LiveEvent();
    public final LiveEvent errorEvent = new LiveEvent();

    // --- View state ---
    public final MutableLiveData statusState = new MutableLiveData();
    public final MutableLiveData usbConnected = new MutableLiveData();
    public final MutableLiveData devicesFound = new MutableLiveData();
    public final MutableLiveData setAllVisible = new MutableLiveData();
    public final MutableLiveData syncVisible = new MutableLiveData();
    public final MutableLiveData resetVisible = new MutableLiveData();
    /**
     * The only state flag given an initial value; the other MutableLiveData fields start out
     * holding null.
     */
    public final MutableLiveData standaloneVisible = new MutableLiveData(true);

    public final MutableLiveData busyState = new MutableLiveData();
    public final LiveEvent recordEvent = new LiveEvent();
    public final LiveEvent errorState = new LiveEvent();
    public final LiveEvent navigateEvent = new LiveEvent();
    public final LiveEvent promptEvent = new LiveEvent();
    public final LiveEvent refreshEvent = new LiveEvent();
    public final LiveEvent toastEvent = new LiveEvent();
    public final LiveEvent dialogEvent = new LiveEvent();
    public final MutableLiveData devices = new MutableLiveData();

    /**
     * Both handlers post to the main looper, but removeCallbacks only drops runnables posted
     * through the same handler, so each runnable must be removed from the handler that posted it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Two tasks of one class, told apart by the second argument; onStart posts them and onStop
     * removes them.
     */
    public final DeviceListTask refreshRunnable = new DeviceListTask(this, 0);
    public final DeviceListTask pollRunnable = new DeviceListTask(this, 1);

    /**
     * Derives the sync warning to show from the devices currently in range,
     * grouped by their state.
     */
    public static WarningType getSyncWarning(DeviceListActivityViewModel model) {
        // Checks run in priority order. Active wireless sync wins first. Fewer than two devices in
        // states 1 and 2 together gives no warning, then any state-2 device, then a frame rate
        // mismatch among state-1 devices, then a timecode spread among state-3 devices. For
        // example, one state-1 and one state-2 device give a total of 2 and NOT_ALL_GREEN_MODE,
        // while a lone state-1 device gives NO_WARNING.
        WarningType warning;
        if (WirelessSyncManager.getInstance().isActive()) {
            warning = WarningType.WIRELESS_SYNC_ACTIVE;
        } else {
            ArrayList<TentacleDevice> greenDevices = TentacleDeviceFactory.devicesInState(1, true);
            ArrayList<TentacleDevice> nonGreenDevices = TentacleDeviceFactory.devicesInState(2, true);
            ArrayList<TentacleDevice> syncCheckDevices = TentacleDeviceFactory.devicesInState(3, true);
            int total = nonGreenDevices.size() + greenDevices.size();
            warning = WarningType.NO_WARNING;
            if ((greenDevices.size() != 0 || nonGreenDevices.size() != 0) && total >= 2) {
                if (nonGreenDevices.size() > 0) {
                    warning = WarningType.NOT_ALL_GREEN_MODE;
                } else {
                    if (greenDevices.size() >= 2) {
                        // Compares each device's integer frame rate with the previous one and
                        // returns at the first difference; for rates 25, 25, 30 the third device
                        // returns INCONSISTENT_FRAME_RATE and the timecode check never runs.
                        int frameRate = 0;
                        for (TentacleDevice device : greenDevices) {
                            if (frameRate != 0) {
                                if (device.getAdvertisement().getFrameRateInt() != frameRate) {
                                    return WarningType.INCONSISTENT_FRAME_RATE;
                                }
                            }
                            frameRate = device.getAdvertisement().getFrameRateInt();
                        }
                    }
                    if (syncCheckDevices.size() >= 2) {
                        // Devices are out of sync when their timecodes differ by a frame or more.
                        TentacleAdvertisement first = syncCheckDevices.get(0).getAdvertisement();
                        long advertisementPtr = 0L;
                        // The frame length comes from the first state-3 device alone and sets the
                        // threshold for all of them; at 25 fps it is 1000 / 25 = 40 ms.
                        double frameDurationMs = 1000.0 / tentaclelibJNI.TentacleAdvertisementGetFrameRate(
                                TentacleAdvertisement.getHandle(first), first) * 1.0;
                        // One timestamp, in seconds since boot, is shared by every device, so all
                        // timecodes are projected to the same instant.
                        double now = SystemClock.elapsedRealtimeNanos() / 1E09;
                        // Starting at the extremes lets the first device set both bounds.
                        double minSeconds = Double.MAX_VALUE;
                        double maxSeconds = -Double.MAX_VALUE;
                        for (TentacleDevice device : syncCheckDevices) {
                            TentacleTimecode timecode = device.getTimecode();
                            TentacleAdvertisement advertisement = device.getAdvertisement();
                            if (advertisement != null) {
                                // Without an advertisement the handle passed on stays 0, and it is
                                // reset to 0 after each device so one device's handle never
                                // carries over to the next.
                                advertisementPtr = TentacleAdvertisement.getHandle(advertisement);
                            }
                            double frameRate = tentaclelibJNI.TentacleAdvertisementGetFrameRate(advertisementPtr,
                                    advertisement);
                            TentacleAdvertisement dropFrameAdvertisement = device.getAdvertisement();
                            boolean dropFrame = dropFrameAdvertisement != null && dropFrameAdvertisement.isDropFrame();
                            // Each device's timecode is converted to seconds at the shared
                            // instant, using its own frame rate and drop-frame flag.
                            double seconds = tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(
                                    TentacleTimecode.getHandle(timecode), timecode, frameRate, dropFrame, now);
                            if (seconds < minSeconds) {
                                minSeconds = seconds;
                            }
                            if (seconds > maxSeconds) {
                                maxSeconds = seconds;
                            }
                            advertisementPtr = 0L;
                        }
                        // Example: at 25 fps, devices at 10.000 s and 10.050 s spread 50 ms, which
                        // is at least 40 ms, so the result is NOT_IN_SYNC; a 30 ms spread keeps
                        // NO_WARNING.
                        if ((maxSeconds - minSeconds) * 1000.0 >= frameDurationMs) {
                            warning = WarningType.NOT_IN_SYNC;
                        }
                    }
                }
            }
        }
        return warning;
    }

    public static void toggleRecording(RecordButtonView button, String deviceName) {
        // The button enters its transition state before the lookup, so it shows the transition
        // even when the device is missing and only an error is logged.
        button.setTransition(true);
        TentacleDevice device = TentacleDeviceFactory.findDevice(deviceName);
        if (device != null && device.getAdvertisement() != null) {
            // Recording requests go through the shared controller's queue rather than straight to
            // the device, and need both a device found by name and its advertisement.
            RecordingController.getInstance().enqueue(new RecordingController.Request(device, 1, null));
        } else {
            Logger.error(new Object[0]);
        }
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        String firstRunKey = Prefs.KEY_FIRST_RUN;
        // The first-run flag is stored before the prompt is shown, so this path prompts at most
        // once while the preference persists; onStart can still request the prompt on its own.
        if (!Prefs.getBoolean(firstRunKey)) {
            Prefs.getPreferences().edit().putBoolean(firstRunKey, true).apply();
            showStartupPrompt();
        }
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        // Listen for USB attach and detach while started.
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered on the application context, the same context onStop unregisters from, so the
        // two calls must keep using it.
        ContextCompat.registerReceiver(getApplication(), usbReceiver, usbFilter, ContextCompat.RECEIVER_EXPORTED);

        // State is refreshed before the prompt check and before the runnables are posted, so the
        // view has flags to show at once.
        updateDeviceState();

        // Any device already in the scan list also requests the startup prompt, so on a first run
        // both onStart and onResume may request it; showStartupPrompt fires only while its setup
        // check fails.
        if (TentacleDeviceFactory.scannedDevices.size() != 0) {
            showStartupPrompt();
        }
        autoStart = Prefs.getBoolean(Prefs.KEY_AUTO_START);

        // Both runnables run on the main looper. They are removed again in onStop, which must stay in
        // step with this method.
        mainHandler.post(refreshRunnable);
        pollHandler.post(pollRunnable);
    }

    /**
     * The lifecycle calls onStop only after onStart, so the receiver is registered at this point;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public final void onStop(LifecycleOwner owner) {
        // Undoes everything onStart set up: the receiver, both posted runnables, and scanning.
        getApplication().unregisterReceiver(usbReceiver);
        mainHandler.removeCallbacks(refreshRunnable);
        pollHandler.removeCallbacks(pollRunnable);
        TentacleDeviceFactory.stopScanning();
    }

    /**
     * Re-derives the USB, device and Set All / Sync / Reset / StandAlone
     * visibility state from the current device scan.
     */
    public final void updateDeviceState() {
        // MutableLiveData.setValue must run on the main thread, so this method may only be called
        // there.
        usbConnected.setValue(hasUsbTentacle());
        devicesFound.setValue(TentacleDeviceFactory.scannedDevices.size() != 0);

        // Counts scanned devices in state 2, and one is enough to show the Set All, Sync and Reset
        // actions; states 1, 2, 2 give a count of 2 and all three visible, while states 1, 1 hide
        // them.
        int scannedCount = 0;
        for (ScannedDevice device : TentacleDeviceFactory.scannedDevices) {
            if (device.state == 2) {
                scannedCount++;
            }
        }
        boolean deviceAvailable = scannedCount > 0;
        setAllVisible.setValue(deviceAvailable);
        syncVisible.setValue(deviceAvailable);
        resetVisible.setValue(deviceAvailable);

        // StandAlone is offered whenever wireless sync is not active.
        boolean isStandAlone = !WirelessSyncManager.getInstance().isActive();
        standaloneVisible.setValue(isStandAlone);

        // Queues a further update on the main handler after the flags above are set.
        postStateUpdate();
    }

    public final void showStartupPrompt() {
        Context context = App.instance.getApplicationContext();
        // The setup check's arguments are fixed; the prompt event fires with true only while
        // isSatisfied(false) returns false, and nothing is sent when the check passes.
        if (!new SetupCheck(context, null, 17, false).isSatisfied(false)) {
            promptEvent.setValue(true);
        }
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    public final DeviceItem findDevice(String deviceName) {
        // Searches the list last set on devices; a null list or no matching name gives null, and
        // with duplicate names the first match wins.
        if (devices.getValue() == null) return null;
        for (DeviceItem device : (List<DeviceItem>) devices.getValue()) {
            if (device.entry.name.equals(deviceName)) {
                return device;
            }
        }
        return null;
    }

    public final boolean hasUsbTentacle() {
        // A missing USB service counts as no device attached.
        UsbManager usbManager = (UsbManager) getApplication().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return false;
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            // Stops at the first attached device whose vendor ID matches and logs its product ID;
            // product IDs are not checked.
            if (entry.getValue().getVendorId() == UsbTentacles.VENDOR_ID) {
                Logger.debug(new Object[]{entry.getValue().getProductId()});
                return true;
            }
        }
        return false;
    }

    public final void onError(DeviceError error) {
        // The name is only used in the log line; code 4, 0 and any other unlisted value log an
        // empty name.
        int code = error.code;
        String name;
        switch (code) {
            case 1:
                name = "ERROR_NO_DEVICES";
                break;
            case 2:
                name = "ERROR_INVALID_STATE";
                break;
            case 3:
                name = "ERROR_OUT_OF_RANGE";
                break;
            case 5:
                name = "ERROR_TIMEOUT";
                break;
            case 6:
                name = "ERROR_ON_CONNECT";
                break;
            case 7:
                name = "ERROR_VERIFY_CONNECTION_ERROR";
                break;
            case 8:
                name = "ERROR_FIRMWARE_TOO_OLD";
                break;
            case 9:
                name = "ERROR_TRACK_E_RECORDING";
                break;
            case 10:
                name = "ERROR_UNKNOWN_ERROR";
                break;
            default:
                name = "";
                break;
        }
        Logger.error(new Object[]{code, name});
        // On any error the StandAlone action becomes visible again, the error goes to the view as
        // a one-shot event, and the shared error indicator is turned on.
        standaloneVisible.setValue(true);
        errorState.setValue(error);
        ErrorIndicator.getInstance().setShown(true);
    }

    /** Posts a state update to the main thread. */
    public final void postStateUpdate() {
        // Each call creates a new UpdateTask, so several calls queue several updates, which run in
        // posting order after the current main-thread message finishes.
        mainHandler.post(new UpdateTask(1, this));
    }
}
