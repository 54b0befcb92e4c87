/*
 * Backs the device list screen: it turns the device database, USB broadcasts, stored preferences
 * and the wireless sync and recording singletons into LiveData values and one-shot events that the
 * screen observes. The lifecycle callbacks drive it. onStart asks for permissions only on the
 * first app launch. onResume registers the USB receiver, refreshes status and starts two
 * self-rescheduling main-thread loops, and onPause undoes the receiver and the loops. One loop
 * pulses recordingActiveLive and the other recomputes the warning every 600 ms, while taps and
 * buttons either publish an Intent or dialog, or hand work to RecordingController and
 * WirelessSyncManager, whose listener callbacks come back here.
 */
package com.garvaren.android.setup.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrilix.sync.setup.R;
import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.activity.TrackEActivity;
import com.garvaren.android.setup.activity.SyncEActivity;
import com.garvaren.android.setup.view.RecordButtonView;

import adapter.DeviceListModel;

import core.BleScanner;
import core.DeviceDatabase;
import core.DeviceUtils;
import core.PermissionUtils;
import core.RecordingController;
import core.UsbSyncManager;
import core.WirelessSyncManager;
import core.WirelessSyncError;

import timecode.sync.DeviceDatabase.DeviceRecord;

import dialog.AddDeviceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

import model.SingleLiveEvent;
import model.WarningType;
import model.WirelessSyncCallback;

import timecode.sync.FrameRate;

import usb.UsbTentacles;

import util.AppInfo;
import util.Prefs;

/**
 * Serves as the list's model, the wireless sync listener and a lifecycle observer; the onStart,
 * onResume and onPause methods only run once a screen adds this instance as an observer of its
 * lifecycle.
 */
public class DeviceListActivityViewModel extends AndroidViewModel implements DeviceListModel, WirelessSyncManager.Listener, DefaultLifecycleObserver {
    /**
     * Receives only the devices picked by the last bulk start or stop request, not the whole
     * database.
     */
    private final SingleLiveEvent<ArrayList<TentacleDevice>> devicesLive = new SingleLiveEvent<>();
    private final MutableLiveData<Boolean> recordingActiveLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> usbConnectedLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> wirelessAvailableLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hasConnectedDevicesLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hasMultipleDevicesLive = new MutableLiveData<>();
    /**
     * Starts as true, so the sync controls read as idle before any sync callback or refreshStatus
     * runs.
     */
    private final MutableLiveData<Boolean> wirelessSyncIdleLive = new MutableLiveData<>(true);
    private final MutableLiveData<WarningType> warningLive = new MutableLiveData<>();
    private final SingleLiveEvent<DeviceRecord> removeDialogDeviceLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<WirelessSyncError> wirelessSyncErrorLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> removeUsbDeviceDialogLive = new SingleLiveEvent<>();

    /**
     * Static, like the two flags below, so they outlive this ViewModel. Each Bluetooth prompt is
     * raised at most once until the process ends, except that the add-device dialog's
     * onRequestPermissions clears the Bluetooth-off flag.
     */
    private static DeviceDatabase deviceDatabase;
    private static boolean bluetoothOffWarningShown;
    private static boolean bluetoothPermissionWarningShown;

    /**
     * This defaults to true until onResume loads the stored preference.
     */
    private boolean syncEnabled = true;
    private int pulseCounter = 0;

    public DeviceListActivityViewModel(Application application) {
        super(application);

        // acquire the singletons
        deviceDatabase = DeviceDatabase.getInstance();
        // Field initializers, including the handlers and runnables further down, have already run
        // before this body, so the singletons are the last state set up.
        wirelessSyncManager = WirelessSyncManager.getInstance();
    }

    private final SingleLiveEvent<Boolean> bluetoothPermissionNeededLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> locationPermissionNeededLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> storagePermissionNeededLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> bluetoothPermissionDeniedLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<AddDeviceDialog> addDeviceDialogLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Intent> syncEIntentLive = new SingleLiveEvent<>();
    private final SingleLiveEvent<Intent> usbSyncIntentLive = new SingleLiveEvent<>();
    WirelessSyncManager wirelessSyncManager;

    private void checkPermissions() {
       // The two Bluetooth branches exclude each other: the first needs the permissions missing
       // and the second needs them granted, so one call raises at most one of the two events.
       if(!PermissionUtils.hasBluetoothPermissions() && !bluetoothPermissionWarningShown) {
           Logger.warn("Bluetooth permissions not granted!");
           bluetoothPermissionWarningShown = true;
           bluetoothPermissionDeniedLive.setValue(true);
       }
       if(!BleScanner.isBluetoothEnabled() && PermissionUtils.hasBluetoothPermissions() && !bluetoothOffWarningShown) {
           bluetoothOffWarningShown = true;
           bluetoothPermissionNeededLive.setValue(true);
       }
       if(!PermissionUtils.isLocationServiceEnabled()) {
            storagePermissionNeededLive.setValue(true);
       }
       // Unlike the Bluetooth prompts, the location checks carry no shown-flag, so they fire on
       // every call while the condition holds, for example on every onResume with devices stored.
       if(!PermissionUtils.isLocationPermissionGranted()) {
           locationPermissionNeededLive.setValue(true);
       }
    }

    private void requestPermissionsOnce() {
        // store in prefs, so permissions are only requested the first time the app is started
        if(!Prefs.getBoolean(Prefs.KEY_PERMISSIONS_REQUESTED)) {
            // The flag is written before the check runs, so later starts never call
            // checkPermissions from here again, whatever the user answers to the prompts.
            Prefs.putBoolean(Prefs.KEY_PERMISSIONS_REQUESTED, true);
            checkPermissions();
        }
    }

    private boolean hasInconsistentFrameRate(ArrayList<TentacleDevice> devices) {
        // Fewer than two devices cannot disagree. The loop takes the first rate as reference and
        // reports the first device that differs: 25, 25, 30 sets 25, matches 25, then returns true
        // at 30. A reference of 0 counts as unset, so 0, 25 adopts 25 instead of reporting a
        // mismatch.
        if(devices.size() < 2) { return false; }
        int frameRate = 0;
        for(TentacleDevice device : devices) {
            if(frameRate == 0 || device.getAdvertisement().getFrameRateInt() == frameRate) {
                frameRate = device.getAdvertisement().getFrameRateInt();
            } else {
                return true;
            }
        }
         return false;
    }

    private void updateWarningState() {
        // An active wireless sync overrides every computed warning, so the device checks are
        // skipped while it runs.
        WarningType state = WirelessSyncManager.getInstance().isActive() ? WarningType.WIRELESS_SYNC_ACTIVE : computeWarning();
        warningLive.setValue(state);
    }

    @Override
    public LiveData<WarningType> getWarningLive() {
        return warningLive;
    }

    private WarningType computeWarning() {
        ArrayList<TentacleDevice> devicesGreenMode = deviceDatabase.getDevices(DeviceDatabase.DeviceFilter.GREEN_MODE);
        ArrayList<TentacleDevice> devicesRedMode = deviceDatabase.getDevices(DeviceDatabase.DeviceFilter.RED_MODE);
        ArrayList<TentacleDevice> devicesList = deviceDatabase.getDevices(DeviceDatabase.DeviceFilter.ALL);
        // Only green and red devices count as connected; the ALL list is used only for the sync
        // comparison.
        int numberConnectedDevices = devicesGreenMode.size() + devicesRedMode.size();

        WarningType state = WarningType.NO_WARNING;
        // check all devices are in green mode
        if(devicesGreenMode.size() > 0 || devicesRedMode.size() > 0 ) {
            // only display warning if more then 1 device is connected:
            if(numberConnectedDevices >= 2) {
                // Checks run in priority order: any red device wins over frame rate, which wins
                // over sync state. One green and one red device give NOT_ALL_GREEN_MODE, three
                // green devices at 25, 25 and 30 give INCONSISTENT_FRAME_RATE, and a single device
                // never gets a warning.
                if(devicesRedMode.size() > 0) {
                    state = WarningType.NOT_ALL_GREEN_MODE;
                } else {
                    // Prerequisite: at least 2 devices are in green mode
                    if(hasInconsistentFrameRate(devicesGreenMode)) {
                        state = WarningType.INCONSISTENT_FRAME_RATE;
                    }
                    else if (AppInfo.isOutOfSync(devicesList)) {
                        state = WarningType.NOT_IN_SYNC;
                    }
                }
            }
        }

        return state;
    }

    @Override
    public MutableLiveData<Boolean> getRecordingActiveLive() {
        return recordingActiveLive;
    }

    private boolean isWirelessSyncFlagSet() {
        return Prefs.getBoolean(Prefs.KEY_WIRELESS_SYNC);
    }

    private void startWirelessSync(FrameRate framerateConfig, String masterDeviceAddress, int syncMode) {
        // Only syncMode 1 restricts the sync to selected devices; 0, the fallback -1 and any other
        // value sync all. No callback is passed and this is the listener, so outcomes arrive
        // through the Listener methods below.
        boolean syncSelectedOnly = syncMode == 1;
        wirelessSyncManager.startSync(framerateConfig, null, masterDeviceAddress, syncSelectedOnly, this);
    }

    private void launchDeviceActivity(String deviceAddress) {
        Intent intent = null;
        TentacleDevice device = DeviceDatabase.getDevice(deviceAddress);

        if (device != null) {
            final int deviceType = DeviceUtils.getDeviceType(device);
            // Device type 1 opens SyncEActivity with USB-selected value 1, and type 2 opens
            // TrackEActivity. Any other type leaves intent null, so only a warning is logged and
            // nothing is published.
            switch (deviceType) {
                case 1:
                    intent = new Intent(getApplication().getApplicationContext(), SyncEActivity.class);
                    intent.putExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", 1);
                    break;
                case 2:
                    intent = new Intent(getApplication().getApplicationContext(), TrackEActivity.class);
                    break;
                default:
                    Logger.warn("invalid device type");
                    break;
            }
            if (intent != null) {
                // Every extra is read from the advertisement once, at the moment of the tap.
                final TentacleAdvertisement advertisement = device.getAdvertisement();
                intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", advertisement.getProductId());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ICON", advertisement.getIcon());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", advertisement.getName());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", advertisement.getBattery());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_CHARGING", advertisement.isCharging());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", advertisement.getIdentifier());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_MODE", advertisement.isGreenMode());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", advertisement.getFrameRateInt());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_NTSC", advertisement.isNtsc());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_DROP", advertisement.isDropFrame());
                intent.putExtra("com.garvaren.android.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", advertisement.getVersion());
                // Both device types are published on syncEIntentLive, not only the SyncE one.
                syncEIntentLive.setValue(intent);
            }
        }
        else {
            Logger.error("LaunchMainActivity: no device for this identifier");
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // The receiver is registered in onResume. An unregister without a matching register throws
        // IllegalArgumentException, so these two must stay paired.
        getApplication().unregisterReceiver(usbReceiver);

        // disconnect all usb devices
        if (UsbSyncManager.getInstance().getConnectionState() == 2 && !RecordingController.getInstance().isBusy() ) {
            // Only disconnects in connection state 2 and while RecordingController is not busy, so
            // a pause does not drop the USB link during a recording request.
            UsbSyncManager.getInstance().disconnect();
        }

        // Removing the pending callbacks ends both self-rescheduling loops; without it they would
        // keep posting on the main looper while the screen is paused.
        if(pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if(refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // listen for USB broadcasts for devices attached and detached
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered here and unregistered in onPause; the same final receiver instance is used
        // both times.
        getApplication().registerReceiver(usbReceiver, filter);

        refreshStatus();
        if(deviceDatabase.getDeviceCount() != 0) {  // only check permissions if there are devices
            checkPermissions();
        }
        // A stored value wins. The current field value is only the fallback when no preference is
        // saved, so the first resume yields true.
        syncEnabled = Prefs.getPreferences().getBoolean(Prefs.KEY_SYNC_ENABLED, syncEnabled);

        // Each loop reschedules itself, so one post per resume is enough, and onPause must remove
        // them to keep posts and removals matched.
        pollHandler.post(pollRunnable);
        refreshHandler.post(refreshRunnable);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // onStart runs before onResume, so the one-time permission request comes ahead of the
        // device-dependent check there.
        requestPermissionsOnce();
    }

    public void showAddDeviceDialog() {
        // Any running wireless sync is cancelled before the dialog is offered.
        wirelessSyncManager.cancel();

        AddDeviceDialog addDeviceDialog = new AddDeviceDialog();
        addDeviceDialog.setListener(new AddDeviceDialog.Listener() {
            @Override
            public boolean isEnabled() {
                return isWirelessSyncFlagSet();
            }

            @Override
            public boolean hasPermissions() {
                return PermissionUtils.hasAllPermissions();
            }

            @Override
            public void onEnable() {
                setWirelessSyncFlag(true /* enabled */);
            }

            @Override
            public void onRequestPermissions() {
                // Clearing only the Bluetooth-off flag lets that prompt show again from the
                // dialog, while the permission-denied prompt, whose flag stays set, does not
                // repeat.
                bluetoothOffWarningShown = false; // reset warning shown
                checkPermissions();
            }

            @Override
            public void onDismiss() {
            }
        });

        // The dialog instance is published for the screen to display; this ViewModel keeps no
        // reference to it.
        addDeviceDialogLive.setValue(addDeviceDialog);
    }

    public SingleLiveEvent<Intent> getUsbSyncIntentLive() {
        return usbSyncIntentLive;
    }

    public SingleLiveEvent<AddDeviceDialog> getAddDeviceDialogLive() {
        return addDeviceDialogLive;
    }

    public MutableLiveData<Boolean> getHasConnectedDevicesLive() {
        return hasConnectedDevicesLive;
    }

    @Override
    public void onWirelessSyncDone() {
        wirelessSyncIdleLive.setValue(true);
        // A finished sync also sets recordingActiveLive to true, as onRemoveConfirmed does.
        recordingActiveLive.setValue(true);
        Toast.makeText(getApplication().getApplicationContext(), R.string.wireless_sync_wireless_sync_done_toast, Toast.LENGTH_SHORT).show();
    }

    public SingleLiveEvent<Boolean> getBluetoothPermissionDeniedLive() {
        return bluetoothPermissionDeniedLive;
    }

    public SingleLiveEvent<Intent> getSyncEIntentLive() {
        return syncEIntentLive;
    }

    public SingleLiveEvent<Boolean> getBluetoothPermissionNeededLive() {
        return bluetoothPermissionNeededLive;
    }

    public SingleLiveEvent<Boolean> getLocationPermissionNeededLive() {
        return locationPermissionNeededLive;
    }

    public SingleLiveEvent<Boolean> getStoragePermissionNeededLive() {
        return storagePermissionNeededLive;
    }

    @Override
    public SingleLiveEvent<DeviceRecord> getRemoveDialogDeviceLive() {
        return removeDialogDeviceLive;
    }

    public SingleLiveEvent<Boolean> getRemoveUsbDeviceDialogLive() {
        return removeUsbDeviceDialogLive;
    }

    private void setWirelessSyncFlag(boolean enabled) {
        Prefs.putBoolean(Prefs.KEY_WIRELESS_SYNC, enabled);
        // Persists the choice and mirrors it into wirelessAvailableLive at once, so observers need
        // not wait for the next refreshStatus.
        wirelessAvailableLive.setValue(enabled);
    }

    @Override
    public SingleLiveEvent<ArrayList<TentacleDevice>> getDevicesLive() {
        return devicesLive;
    }

    public MutableLiveData<Boolean> getHasMultipleDevicesLive() {
        return hasMultipleDevicesLive;
    }

    public MutableLiveData<Boolean> getWirelessAvailableLive() {
        return wirelessAvailableLive;
    }

    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    @Override
    public void onRecordToggle(RecordButtonView recordButton, String identifier) {
        toggleRecording(recordButton, identifier);
    }

    private void toggleRecording(RecordButtonView recordButton, String deviceAddress) {
        // The button enters its transition state before the lookup, so it does so even when the
        // device is missing and no request is queued. A found device gets one request with code 1
        // and no callback.
        recordButton.setTransition(true);
        TentacleDevice device = DeviceDatabase.getDevice(deviceAddress);
        if(null != device) {
            RecordingController.getInstance().enqueue(new RecordingController.Request(device, 1, null));
        } else {
            Logger.error("toggleRecording: could not start recording, device is null");
        }
    }

    /**
     * Sends a bulk recording request to all matching devices
     *
     * @param requestId request type, 2 or 3
     */
    private void startRecordingOnDevices(int requestId)
    {
        ArrayList<TentacleDevice> enabledDevices = new ArrayList<>();

        ArrayList<DeviceRecord> deviceList = deviceDatabase.getEntries();
        for (DeviceRecord deviceEntry : deviceList) {
            TentacleDevice device = DeviceDatabase.getDeviceForEntry(deviceEntry);
            // Only records of type 2 with an advertisement that are neither unavailable nor
            // excluded are candidates.
            if (deviceEntry.type == 2 && device != null && device.getAdvertisement() != null
                    && DeviceUtils.isUnavailable(device) == false && DeviceUtils.isExcluded(device) == false) {
                // Request 3 selects devices reporting state 4 and request 2 selects every other
                // state, so the two requests split the candidates between them.
                if(requestId == 3 && device.getAdvertisement().getDeviceStateTrackE() == 4
                        || requestId == 2 && device.getAdvertisement().getDeviceStateTrackE() != 4) {
                    enabledDevices.add(device);
                }
            }
        }
        for (TentacleDevice enabledDevice : enabledDevices) {
            // Each device gets its own callback, but all of them share the enabledDevices list
            // built above, which is not changed after this loop.
            RecordingController.Request request = new RecordingController.Request(enabledDevice, requestId, new RecordingController.Callback() {
                private void notifyDone() {
                    hideWirelessSyncDialog();
                }

                @Override
                public void onRequestStarted(RecordingController.Request request) {

                }

                @Override
                public void onRequestFinished(RecordingController.Request request) {
                    TentacleDevice device = request.getDevice();
                    // Compares by identity with the list's last element. Only the final device's
                    // finished request schedules hideWirelessSyncDialog, 1000 ms later on the main
                    // looper; earlier devices' finished requests and any failed request do
                    // nothing.
                    if(device == enabledDevices.get(enabledDevices.size() - 1)) { // last device
                        new Handler(Looper.getMainLooper()).postDelayed(() -> notifyDone(), 1000);
                    }
                }

                @Override
                public void onRequestFailed(RecordingController.Request request) {

                }
            });
            RecordingController.getInstance().enqueue(request);
        }
        // With no matching device no callback will ever run, so the idle state is restored here
        // directly.
        if (enabledDevices.isEmpty()) {
            hideWirelessSyncDialog();
        }
        // Published after queueing, so observers see exactly the devices that received requests.
        devicesLive.setValue(enabledDevices);
    }

    // Listen for USB device attached and detached. Then update the usbConnectedLive var
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents, intents without an action or device, and USB devices that UsbTentacles
            // does not recognise are ignored; other actions fall through the switch with no
            // change.
            if((intent != null) && (intent.getAction() != null)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    if(UsbTentacles.isTentacleDevice(device)) {
                        switch (intent.getAction()) {
                            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                                Logger.info("onReceive: Tentacle USB device attached");
                                usbConnectedLive.setValue(true);
                                break;
                            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                                Logger.info("onReceive: Tentacle USB device detached");
                                usbConnectedLive.setValue(false);
                                break;
                        }
                    }
                }
            }
        }
    };

    public SingleLiveEvent<WirelessSyncError> getWirelessSyncErrorLive() {
        return wirelessSyncErrorLive;
    }

    public LiveData<Boolean> getUsbConnectedLive() {
        return usbConnectedLive;
    }

    public MutableLiveData<Boolean> getWirelessSyncIdleLive() {
        return wirelessSyncIdleLive;
    }

    public boolean isUsbTentacleConnected()
    {
        final UsbManager usbManager = (UsbManager) getApplication().getSystemService(Context.USB_SERVICE);
        if(null != usbManager) {
            // Scans the USB devices attached now and returns on the first recognised one; with no
            // UsbManager or no match it returns false. Unlike usbConnectedLive, this reflects the
            // current state, not the last broadcast.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for(Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                if(UsbTentacles.isTentacleDevice(device)) {
                    Logger.debug("isUsbTentacleConnected: found connected Tentacle with ProductId %s", entry.getValue().getProductId());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRemoveConfirmed(DeviceRecord deviceEntry) {
        // Remove device from list on CONFIRM
        if (deviceDatabase.removeDevice(deviceEntry.identifier) == false) {
            Logger.error("showRemoveDialog: removing device failed");
        }
        // A failed removal is only logged; the status below is refreshed either way so the flags
        // follow the database.
        recordingActiveLive.setValue(true);
        refreshStatus();
    }

    private void refreshStatus() {
        wirelessAvailableLive.setValue(isWirelessSyncFlagSet());
        // Each value is recomputed from scratch: two type-2 devices give hasMultipleDevicesLive
        // true, and one gives false.
        hasConnectedDevicesLive.setValue(deviceDatabase.getDeviceCount() != 0);
        hasMultipleDevicesLive.setValue(deviceDatabase.getDeviceCountOfType(2) > 1);
        wirelessSyncIdleLive.setValue(!WirelessSyncManager.getInstance().isActive());
    }

    // periodic pulse signal, true on one tick out of each cycle
    Handler pollHandler = new Handler(Looper.getMainLooper());
    Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            // The counter runs 0 to 31 and wraps, so out of each 32 ticks of 26 ms (about 832 ms)
            // only the tick with counter 1 sets true and the other 31 set false.
            recordingActiveLive.setValue(pulseCounter==1);
            pulseCounter = pulseCounter > 30 ? 0 : pulseCounter+1;

            pollHandler.postDelayed(this, 26);
        }
    };

    Handler refreshHandler = new Handler(Looper.getMainLooper());
    private static final long REFRESH_INTERVAL = 600;
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // Every 600 ms the warning is recomputed from the database, so it follows device
            // changes without any event from them.
            updateWarningState();
            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public void stopRecordingAllDevices() {
        // The two stop methods both use request 3 and the two start methods both use request 2, so
        // each pair reaches the same code.
        startRecordingOnDevices(3);
    }

    public void stopRecordingAll() {
        startRecordingOnDevices(3);
    }

    public void startRecordingAll() {
        startRecordingOnDevices(2);
    }


    public void startRecordingAllDevices() {
        startRecordingOnDevices(2);
    }

    @Override
    public void onLongClick(View view, String address) {
        // Removing before posting restarts the pulse now without leaving two loops posted.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    @Override
    public void onReleased(View view, String address) {
        // Stops the pulse and forces false. The pulse resumes only on the next long click, tap,
        // remove request or onResume.
        pollHandler.removeCallbacks(pollRunnable);
        recordingActiveLive.setValue(false);
    }

    @Override
    public void onItemTap(View view, String address) {    // tap on list view item
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);

        final TentacleDevice device = DeviceDatabase.getDevice(address);
        final Toast toast;
        // Checks run in order: a busy RecordingController, then a missing device or advertisement,
        // then an active wireless sync, then a vanished device or a product 2 device in state 0.
        // Only a connectable device that passes all of them opens its screen.
        if(RecordingController.getInstance().isBusy()) {
            toast = Toast.makeText(getApplication().getApplicationContext(), "Currently busy start/stop recording on devices. Please wait until finished and try again", Toast.LENGTH_SHORT);
        } else {
            if(device == null || device.getAdvertisement() == null) {
                toast = Toast.makeText(getApplication().getApplicationContext(), R.string.device_list_activity_toast_no_advertisement_for_device, Toast.LENGTH_SHORT);
            } else if(WirelessSyncManager.getInstance().isActive()) {
                toast = Toast.makeText(getApplication().getApplicationContext(), R.string.message_warning_wireless_sync_active, Toast.LENGTH_SHORT);
            } else {
                if(DeviceUtils.hasDisappeared(device) || device.getAdvertisement().getProductId() == 2 && device.getAdvertisement().getDeviceStateTrackE() == 0) {
                    toast = Toast.makeText(getApplication().getApplicationContext(), R.string.device_list_activity_toast_device_disappeared, Toast.LENGTH_SHORT);
                } else if (device.getAdvertisement().isConnectable()) {
                    // Returns before toast.show, since this path assigns no toast.
                    launchDeviceActivity(address);
                    return;
                } else {
                    // The not-connectable message includes the device name and stays up longer
                    // than the other messages.
                    toast = Toast.makeText(getApplication().getApplicationContext(), getApplication().getString(R.string.device_list_activity_toast_list_view_device_not_connectable, device.getAdvertisement().getName()), Toast.LENGTH_LONG);
                }
            }
        }
        toast.show();
    }

    @Override
    public void onShowRemoveDialog(View view, String address) {
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);

        DeviceRecord entry = deviceDatabase.getEntry(address);
        // An unknown address ends here with a log, and no dialog event is published.
        if (entry == null) {
            Logger.warn("could not query device to show remove dialog!");
            return;
        }

        removeDialogDeviceLive.setValue(entry);
    }

    public void showRemoveUsbDeviceDialog() {
        removeUsbDeviceDialogLive.setValue(true);
    }

    public void onWirelessMasterSyncRequest(Intent intent) {
        final String masterIdentifier = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
        // Missing extras fall back to sync mode -1, 25 fps, non-NTSC and non-drop; mode -1 then
        // syncs all devices in startWirelessSync.
        final int syncMode = intent.getIntExtra("com.garvaren.android.setup.TENTACLE_WIRELESS_MASTER_SYNC_MODE_EXTRA", -1);
        final int frameRateRate = intent.getIntExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", 25);
        final boolean isDropFrameRate = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_DROP", false);
        final boolean isNTSCRate = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_NTSC", false);
        final FrameRate requestFrameRateConfiguration = new FrameRate(frameRateRate, isNTSCRate, isDropFrameRate);
        Logger.info("onWirelessMasterSyncRequest: identifier master: %s\nsync mode: %s (0: sync All, 1: sync only red)\nframerate: %s", masterIdentifier, syncMode, requestFrameRateConfiguration.toString());

        // The sync starts 2000 ms later on the main looper rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> startWirelessSync(requestFrameRateConfiguration, masterIdentifier, syncMode), 2000);
    }

    public void startWirelessSyncAll(FrameRate requestFrameRateConfiguration, WirelessSyncCallback callback) {
        // Passes no master and no selection filter, and forwards the caller's callback, unlike
        // startWirelessSync, which passes none.
        wirelessSyncManager.startSync(requestFrameRateConfiguration, callback, null /* no master! */, false,this);
    }

    /**
     * Sync button tap: the first device in green mode is the master, the devices in red mode take
     * over its timecode and frame rate. Without a green device all are synced (see below).
     */
    public void startWirelessSyncMaster() {
        ArrayList<TentacleDevice> devicesGreenMode = deviceDatabase.getDevices(DeviceDatabase.DeviceFilter.GREEN_MODE);
        if (devicesGreenMode.isEmpty()) {
            startWirelessSyncAll();
            return;
        }
        TentacleAdvertisement master = devicesGreenMode.get(0).getAdvertisement();
        // Mode 1 limits the sync to selected devices, with the first green device as master. A
        // master at 30 fps drop-frame gives FrameRate(30, its NTSC flag, true).
        startWirelessSync(new FrameRate(master.getFrameRateInt(), master.isNtsc(), master.isDropFrame()), master.getIdentifier(), 1);
    }

    /**
     * Sync button hold: all devices start at the phone's time of day, at the frame rate of the
     * first device heard (25 fps without one).
     */
    public void startWirelessSyncAll() {
        ArrayList<TentacleDevice> devicesList = deviceDatabase.getDevices(DeviceDatabase.DeviceFilter.ALL);
        // A first device whose advertisement is null also falls back to 25 fps, non-NTSC and
        // non-drop.
        TentacleAdvertisement first = devicesList.isEmpty() ? null : devicesList.get(0).getAdvertisement();
        startWirelessSyncAll(first == null ? new FrameRate(25, false, false)
                : new FrameRate(first.getFrameRateInt(), first.isNtsc(), first.isDropFrame()), null);
    }

    public void disableWirelessSync() {
        setWirelessSyncFlag(false);
    }

    public void onUsbTentacleClicked(View view) {
        // Checks the live USB device list rather than usbConnectedLive, then publishes an intent
        // with USB-selected value 0, where launchDeviceActivity sets 1.
        if(isUsbTentacleConnected()) {
            Intent intent = new Intent(getApplication().getApplicationContext(), SyncEActivity.class);
            intent.putExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", 0);
            usbSyncIntentLive.setValue(intent);
        } else {
            Toast.makeText(getApplication().getApplicationContext(), getApplication().getString(R.string.device_list_activity_toast_usb_tentacle_on_click_no_device_attached_warning), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWirelessSyncStarted() {
        // Starting a sync marks it busy; done, failed and hideWirelessSyncDialog each set the flag
        // back to true.
        wirelessSyncIdleLive.setValue(false);
        Toast.makeText(getApplication().getApplicationContext(), R.string.wireless_sync_preparing_devices_toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWirelessSyncFailed(WirelessSyncError error) {
        Logger.error("onWirelessSyncFailed: errorCode: %s", error.getErrorCode());
        // The idle flag is restored before the error is published, so observers see the controls
        // idle when they handle it.
        wirelessSyncIdleLive.setValue(true);
        wirelessSyncErrorLive.setValue(error);
    }

    public void hideWirelessSyncDialog() {
        // Also the end of a bulk recording request, which calls this when its last device finishes
        // or when no device matched.
        wirelessSyncIdleLive.setValue(true);
    }
}
