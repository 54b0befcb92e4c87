/*
 * Holds a device screen's state as LiveData and sets it from DeviceManager's listener calls; the
 * subclass creates the DeviceManager in manager and feeds most of the fields. The screen's
 * lifecycle drives the link. onStartBase verifies the session and turns reports on, and onStopBase
 * turns them off while connected. onBackPressed or disconnect closes the link, and onCleared
 * closes it if it is still connected. Timecode, refused commands and connection errors arrive here
 * directly; firmware versions arrive through saveDeviceRecord.
 */
package com.garvaren.android.setup.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrilix.sync.setup.R;

import core.FirmwareInfo;
import device.DeviceManager;
import firmware.FirmwareVersions;
import model.BatteryInfo;
import model.DeviceRecord;
import model.DeviceType;
import model.ErrorMessage;
import model.EventLiveData;
import model.FirmwareVersion;
import model.StatusUpdate;

/**
 * Base of a device screen's view model: the device's name, icon, battery, timecode, status and
 * connection state as LiveData, fed by the GATT connection (device.DeviceManager) that the
 * subclass opens with itself as listener. While the screen is started the session is checked and
 * the device reports its values (DeviceManager.REPORTS); a refused command or session shows as a
 * Bluetooth error with the command's id (81: the session), a dropped link as a host error. The
 * firmware the device reports is checked against the newest known (update prompt).
 */
public abstract class ApplicationViewModel extends AndroidViewModel implements DeviceManager.Listener {
    /**
     * Protected so that the subclass, which receives most of the device's replies, can set them;
     * only some have getters here.
     */
    protected final MutableLiveData<String> deviceName = new MutableLiveData<>();
    protected final MutableLiveData<Byte> deviceIcon = new MutableLiveData<>();
    protected final MutableLiveData<String> deviceAddress = new MutableLiveData<>();
    protected final MutableLiveData<BatteryInfo> batteryInfo = new MutableLiveData<>();
    protected final MutableLiveData<Boolean> deviceModeFlag = new MutableLiveData<>();
    protected final MutableLiveData<DeviceRecord> deviceRecord = new MutableLiveData<>();
    /** DeviceManager's connection state: 0 disconnected, 1 connecting, 2 connected, 3 ready. */
    protected final MutableLiveData<Integer> gattState = new MutableLiveData<>();
    protected final MutableLiveData<StatusUpdate> statusUpdate = new MutableLiveData<>();
    protected final MutableLiveData<String> statusText = new MutableLiveData<>();
    /** The device's status byte, unsigned. */
    protected final MutableLiveData<Integer> statusByte = new MutableLiveData<>();
    private final MutableLiveData<String> timecode = new MutableLiveData<>();
    private final MutableLiveData<FirmwareVersion> firmwareVersion = new MutableLiveData<>();
    private final EventLiveData<FirmwareInfo> firmwareInfo = new EventLiveData<>();
    private final EventLiveData<ErrorMessage> hostError = new EventLiveData<>();
    private final EventLiveData<ErrorMessage> bluetoothError = new EventLiveData<>();
    /**
     * Null until the subclass opens the connection; every method here except setDeviceIcon checks
     * it first.
     */
    protected DeviceManager manager;

    public ApplicationViewModel(Application application) {
        super(application);
    }

    public Context getAppContext() {
        return getApplication();
    }

    public LiveData<String> getTimecode() {
        return timecode;
    }

    public LiveData<String> getDeviceName() {
        return deviceName;
    }

    public LiveData<Byte> getDeviceIcon() {
        return deviceIcon;
    }

    /** The battery: level and charging. */
    public LiveData<BatteryInfo> getBatteryInfo() {
        return batteryInfo;
    }

    /** The device's status byte. */
    public LiveData<Integer> getStatusByte() {
        return statusByte;
    }

    public LiveData<Integer> getConnectionStateValue() {
        return gattState;
    }

    public LiveData<ErrorMessage> getHostError() {
        return hostError;
    }

    public LiveData<ErrorMessage> getBluetoothError() {
        return bluetoothError;
    }

    public LiveData<FirmwareInfo> getFirmwareInfo() {
        return firmwareInfo;
    }

    public LiveData<FirmwareVersion> getFirmwareVersion() {
        return firmwareVersion;
    }

    public void onStartBase() {
        if (manager != null) {
            // Verification is written before reports are switched on, so the session check comes
            // before the device starts sending values.
            manager.writeVerifyConnection();
            manager.writeReports(true);
        }
    }

    /** Nothing is held only while the screen is in front. */
    public void onPauseBase() {
    }

    public void onStopBase() {
        // Only while connected, so nothing is written when the screen stops after the link has
        // dropped.
        if (manager != null && manager.isConnected()) {
            manager.writeReports(false);
        }
    }

    /** The status text follows the last status update. */
    protected void notifyChanged() {
        // String.valueOf turns a missing update into the text "null" rather than throwing.
        statusText.setValue(String.valueOf(statusUpdate.getValue()));
    }

    /** Keeps what the device told about itself; a Track E's firmware is checked for the update prompt. */
    protected void saveDeviceRecord(DeviceRecord record) {
        deviceRecord.setValue(record);
        FirmwareVersion version = record.getFirmwareVersion(DeviceType.TRACK_E);
        // Only a version different from the one already held goes on, so repeated records with the
        // same Track E firmware post the prompt at most once; a record without a Track E version
        // changes only deviceRecord.
        if (version != null && (firmwareVersion.getValue() == null || version.compareTo(firmwareVersion.getValue()) != 0)) {
            firmwareVersion.setValue(version);
            FirmwareInfo info = new FirmwareInfo(version.getVersionName(), FirmwareVersions.LATEST_TRACK_E_VERSION.getVersionName());
            // The prompt needs both a version below LATEST_TRACK_E_VERSION and
            // FirmwareInfo.isPromptDue(); an equal or newer version only updates firmwareVersion.
            if (version.compareTo(FirmwareVersions.LATEST_TRACK_E_VERSION) < 0 && info.isPromptDue()) {
                firmwareInfo.setValue(info);
            }
        }
    }

    public void setDeviceIcon(byte icon) {
        // Needs manager to be set; there is no null check here.
        manager.writeDeviceIcon(icon);
    }

    /** Leaving the device: closes the connection; subclasses close their own links too. */
    public void onBackPressed() {
        if (manager != null) {
            manager.disconnect();
        }
    }

    public void disconnect() {
        // Goes through onBackPressed, so a subclass's override also closes its own links here.
        onBackPressed();
    }

    @Override
    protected void onCleared() {
        // Unlike onBackPressed, this closes only a connected link.
        if (manager != null && manager.isConnected()) {
            manager.disconnect();
        }
    }

    @Override
    public void onTimecodeRead(String value) {
        timecode.setValue(value);
    }

    @Override
    public void onCommandRefused(byte command) {
        // & 0xFF shows the command as unsigned: a byte of -1 becomes 255 in both the error code
        // and the message.
        bluetoothError.setValue(new ErrorMessage(command & 0xFF,
                getAppContext().getString(R.string.device_activity_command_refused_message, command & 0xFF)));
    }

    @Override
    public void onConnectionError(int status) {
        // The status number goes unchanged into both the error code and the message text.
        hostError.setValue(new ErrorMessage(status, getAppContext().getString(R.string.device_activity_bluetooth_error_message, status)));
    }
}
