/*
 * Connects one recording device to the screen: it takes readings from a DeviceManager and from an
 * L2capConnection and publishes them as LiveData. It also checks user commands and writes them
 * back to the device. initFromIntent must run first, because it creates both `manager` and
 * `connection`, and the lifecycle, back-press and sensor paths use them without null checks. The
 * device status byte keeps recordingState and playbackState in step. While auto-start is enabled,
 * the proximity sensor opens and closes the L2CAP connection. Filenames are built from deviceName,
 * mediaIndex and fileTypeButton, so they are rebuilt whenever the name or the media index arrives.
 */
package com.garvaren.android.setup.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.LevelMeterView;
import com.garvaren.android.setup.view.MultiButton;
import com.garvaren.android.setup.view.WaveformView;

import java.util.Arrays;
import java.util.Locale;

import device.DeviceConnection;
import device.DeviceManager;
import device.L2capConnection;

import firmware.FirmwareVersions;

import logging.Logger;

import model.AudioEngineStatus;
import model.DeviceRecord;
import model.DeviceStatus;
import model.FileInfo;
import model.MediaIndex;
import model.PlaybackState;
import model.StatusUpdate;
import model.ErrorInfo;
import model.SdCardStatus;
import model.FirmwareVersion;
import model.RecordingGain;
import model.BatteryInfo;
import model.DeviceType;
import model.EventLiveData;

import core.DeviceDatabase;

import util.ByteUtils;
import util.Prefs;

/**
 * Serves as listener for the device manager, the lifecycle, preference changes and the proximity
 * sensor, and pushes every result through setValue. LiveData's setValue must run on the main
 * thread, so each of these callbacks must arrive on that thread.
 */
public class TrackEActivityViewModel extends ApplicationViewModel
        implements DeviceManager.Listener, DefaultLifecycleObserver, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    private final MutableLiveData<Boolean> activityStarted = new MutableLiveData<>();
    private final MutableLiveData<String> recordingFilename = new MutableLiveData<>();
    private final MutableLiveData<String> playbackFilename = new MutableLiveData<>();
    private final MutableLiveData<Integer> playbackPercentage = new MutableLiveData<>();
    private final MutableLiveData<Float> recordingTime = new MutableLiveData<>();
    private final MutableLiveData<MediaIndex> mediaIndex = new MutableLiveData<>();
    private final MutableLiveData<FileInfo> fileInfo = new MutableLiveData<>();
    private final MutableLiveData<AudioEngineStatus> audioEngineStatus = new MutableLiveData<>();
    private final MutableLiveData<WaveformView.Sample> waveform = new MutableLiveData<>();
    private final MutableLiveData<LevelMeterView.LevelData> levelMeter = new MutableLiveData<>();
    private final MutableLiveData<RecordingGain> recordingGain = new MutableLiveData<>();
    private final MutableLiveData<Float> headphoneVolume = new MutableLiveData<>();
    private final MutableLiveData<Boolean> recordingState = new MutableLiveData<>();
    /**
     * Starts at state -1, which onDeviceStatusByte treats the same as a missing value, so the
     * first matching status byte can replace it.
     */
    private final MutableLiveData<PlaybackState> playbackState = new MutableLiveData<>(new PlaybackState(-1));
    private final MutableLiveData<MultiButton.ButtonState> limiterButton = new MutableLiveData<>();
    private final MutableLiveData<MultiButton.ButtonState> lowCutButton = new MutableLiveData<>();
    private final MutableLiveData<MultiButton.ButtonState> fileTypeButton = new MutableLiveData<>();
    private final MutableLiveData<MultiButton.ButtonState> preAmpButton = new MutableLiveData<>();
    private final MutableLiveData<MultiButton.ButtonState> outputRouteButton = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedTab = new MutableLiveData<>();
    private final MutableLiveData<Boolean> levelMeterEnabled = new MutableLiveData<>();
    private final MutableLiveData<LevelMeterView.LevelData> peakLevel = new MutableLiveData<>();
    private final MutableLiveData<Integer> sensitivity = new MutableLiveData<>();
    private final MutableLiveData<Integer> outputLevel = new MutableLiveData<>();
    private final MutableLiveData<MultiButton.ButtonState> inputModeButton = new MutableLiveData<>();
    private final MutableLiveData<Byte> lastStatusByte = new MutableLiveData<>();
    private final MutableLiveData<Boolean> autoRecordFlag = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connectionFlagA = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connectionFlagB = new MutableLiveData<>();
    private final MutableLiveData<DeviceStatus> deviceStatusA = new MutableLiveData<>();
    private final MutableLiveData<DeviceStatus> deviceStatusB = new MutableLiveData<>();
    private final MutableLiveData<SdCardStatus> sdCardStatus = new MutableLiveData<>();
    /**
     * Stays 0 until the L2CAP listener reports a warning; onConnectionEstablished sets it to 2
     * whatever value it receives.
     */
    private final MutableLiveData<Integer> monitoringWarning = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> autoStartMonitoring = new MutableLiveData<>();
    private final MutableLiveData<Boolean> proximityStateFlag = new MutableLiveData<>();
    /**
     * Stays 0 until the connection reports a bitrate; applyStartBitrate ignores values that are
     * not positive, so the default never overwrites a saved preference.
     */
    private final MutableLiveData<Integer> startBitrate = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> bufferUnderruns = new MutableLiveData<>(0);
    private final MutableLiveData<String> deviceNameInput = new MutableLiveData<>("");
    /**
     * onSensorChanged opens the connection only when this is 0 and closes it only when it is 2.
     */
    private final MutableLiveData<Integer> l2capConnectionState = new MutableLiveData<>(0);
    /**
     * Null until initFromIntent succeeds. onBackPressed, onStop, setConnectionActive and
     * requestMonitoringBitrate call it directly, so they must not run before that.
     */
    DeviceConnection connection;
    private final EventLiveData<Integer> proximityReading = new EventLiveData<>();
    private final EventLiveData<MonitoringMode> monitoringMode = new EventLiveData<>();

    public TrackEActivityViewModel(Application application) {

        super(application);
    }

    /**
     * Builds "<name>_<recordingIndex><extension>". For example, name "Rec", recording index 7 and
     * file type 0 give "Rec_7.wav". When the index is not valid, it logs and keeps the old
     * recordingFilename.
     */
    private void updateRecordingFilename() {

        String key_device_name = deviceName.getValue();
        MediaIndex media_index_value = mediaIndex.getValue();
        if ((key_device_name == null) || (media_index_value == null)) {
            Logger.warn("onRecordingFilenameChanged: invalid value(s): deviceName: " + key_device_name + " media index: " + media_index_value);
            return;
        }
        else if (media_index_value.isRecordingValid()){
            String new_recording_filename = String.format(Locale.ENGLISH, "%s_%s%s", deviceName.getValue(), mediaIndex.getValue().getRecordingIndex(), getFileExtension());
            this.recordingFilename.setValue(new_recording_filename);
        }
        else {
            Logger.warn("onRecordingFilenameChanged: invalid value(s):\ndeviceName: " + deviceName.getValue() +
                    "\nmedia index: " + mediaIndex.getValue().toString() +
                    "\nfile extension: " + getFileExtension());
        }
    }

    /**
     * Uses the same pattern as the recording name, but with the playback index. An invalid index
     * clears the name to "" so a stale file name is not shown. A null name or index returns and
     * leaves the value untouched.
     */
    private void updatePlaybackFilename() {

        String key_device_name = deviceName.getValue();
        MediaIndex media_index_value = mediaIndex.getValue();
        if ((key_device_name == null) || (media_index_value == null)) {
            Logger.warn("onPlaybackFilenameChanged: invalid value(s): deviceName: " + key_device_name + " media index: " + media_index_value);
            return;
        }
        if (mediaIndex.getValue().isPlaybackValid()) {
            String new_playback_filename = String.format(Locale.ENGLISH, "%s_%s%s", deviceName.getValue(), mediaIndex.getValue().getPlaybackIndex(), getFileExtension());
            this.playbackFilename.setValue(new_playback_filename);
        }
        else {
            Logger.warn("onPlaybackFilenameChanged: invalid value(s):\ndeviceName: " + deviceName.getValue() +
                    "\nmedia index: " + mediaIndex.getValue().toString() +
                    "\nfile extension: " + getFileExtension());
            this.playbackFilename.setValue("");
        }
    }

    /**
     * Only file types 0 and 1 get ".wav". Any other type, or an unknown one, gives no extension at
     * all, so the filename ends right after the index.
     */
    private String getFileExtension() {
        if (fileTypeButton.getValue() == null) {
            return "";
        }
        byte file_type = fileTypeButton.getValue().activatedButton;
        return ((file_type == 0) || (file_type == 1)) ? ".wav" : "";
    }


    /**
     * Stores the command in the local state first, then sends the mode and button read back from
     * that updated state. The order matters because the bytes sent come from the new state, not
     * the old one. pausePlayback passes 1 and startPlayback passes 0.
     */
    private void sendPlaybackState(byte state) {
        if(playbackState.getValue() == null) {
            Logger.warn("playbackState is null!");
            return;
        }
        playbackState.setValue(playbackState.getValue().withCommand(state));
        sendPlaybackCommand(playbackState.getValue().getMode(), playbackState.getValue().getButton());
    }


    /**
     * converts percent (0..100) to dB
     */
    public static float percentToDb(float percent) {
        // Maps 0..100 linearly onto -40..0 dB: 0 gives -40, 50 gives -20, 100 gives 0.
        return percent / 100.0f * 40.0f + -40.0f;
    }

    public static float dbToPercent(float dB) {
        // Reverses percentToDb: -40 dB gives 0, -20 gives 50, 0 gives 100. Values below -40 or
        // above 0 fall outside 0..100.
        return ((dB - -40.0f) / 40.0f) * 100.0f;
    }

    public void disablePlayback() {
        setPlaybackActive(false);
    }


    /**
     * Both branches first send playback control (mode 0, button 1). They then send record command
     * 2 to activate playback or 0 to turn it off. The local state becomes 1 or 0 at once, without
     * waiting for the device to confirm.
     */
    private void setPlaybackActive(Boolean playback_active) {
        if (playbackState.getValue() == null) {
            Logger.warn("invalid playbackState");
            return;
        }
        if (playback_active) {
            sendPlaybackCommand((byte) 0x00, (byte) 0x01);
            sendRecordCommand((byte) 0x02);
            playbackState.setValue(new PlaybackState(1));
        } else {
            sendPlaybackCommand((byte) 0x00, (byte) 0x01);
            sendRecordCommand((byte) 0x00);
            playbackState.setValue(new PlaybackState(0));
        }
    }

    /**
     * Accepts only mode 0 or 1. After writing, it flips the mode held in playbackState through
     * withModeToggled instead of setting it from `mode`.
     */
    private void setPlaybackMode(byte mode) {
        if (((mode == 0) || (mode == 1)) && (playbackState.getValue() != null)) {
            manager.writePlaybackMode(mode);
            playbackState.setValue(playbackState.getValue().withModeToggled());
        }
    }

    private void sendPlaybackCommand(byte mode, byte button) {
        // Drops any mode other than 0 or 1, and any button outside 0..7, without logging.
        if (((mode == 0) || (mode == 1)) && (button >= 0) && (button <= 0x07)) {
            manager.writePlaybackControl(new byte[]{mode, button});
        }
    }

    private void sendRecordCommand(byte command) {
        manager.writeRecordCommand(command);
    }



    /**
     * Needs both the sensor service and a default proximity sensor. If either is missing, it
     * publishes false and registers nothing. true registers this class at the fastest rate; false
     * unregisters it and only logs a failure. When the sensor exists, the requested state is
     * published afterwards.
     */
    private void setAutoStartMonitoring(boolean state) {
        SensorManager sensorManager = (SensorManager) getAppContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger.error("could not query sensorManager. Abort");
            autoStartMonitoring.setValue(false);
            return;
        }
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity == null) {
            Logger.error("could not query proximitySensor. Abort");
            autoStartMonitoring.setValue(false);
            return;
        }
        if (state) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            try {
                sensorManager.unregisterListener(this, proximity);
            }catch (Exception e) {
                Logger.exception(e, "exception unregister receiver");
            }
        }
        autoStartMonitoring.setValue(state);
        Logger.info("autostartMonitoring  state changed to %b", state);
    }

    public LiveData<String> getPlaybackFilename() { return playbackFilename; }

    public LiveData<Integer> getPlaybackPercentage() { return playbackPercentage; }

    public LiveData<Float> getRecordingTime() {
        return recordingTime;
    }

    public LiveData<PlaybackState> getPlaybackState() {
        return playbackState;
    }

    public LiveData<Boolean> getRecordingState() {
        return recordingState;
    }

    public LiveData<String> getRecordingFilename() {
        return recordingFilename;
    }


    public LiveData<RecordingGain> getRecordingGain() {
        return recordingGain;
    }

    public LiveData<Integer> getSensitivity() {
        return sensitivity;
    }

    public LiveData<SdCardStatus> getSdCardStatus() {
        return sdCardStatus;
    }

    public LiveData<Float> getHeadphoneVolume() {
        return headphoneVolume;
    }

    public EventLiveData<TrackEActivityViewModel.MonitoringMode> getMonitoringMode() {
        return monitoringMode;
    }

    public LiveData<WaveformView.Sample> getWaveform() { return waveform; }


    public LiveData<LevelMeterView.LevelData> getLevelMeter() { return levelMeter; }

    public LiveData<Boolean> getAutoRecordFlag() {
        return autoRecordFlag;
    }

    public LiveData<Integer> getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int tab) {
        selectedTab.setValue(tab);
    }


    public LiveData<Integer> getOutputLevel() {
        return outputLevel;
    }

    public EventLiveData<Integer> getProximityReading() {
        return proximityReading;
    }

    public LiveData<Boolean> getConnectionFlagB() {
        return connectionFlagB;
    }

    public LiveData<DeviceStatus> getDeviceStatusB() {
        return deviceStatusB;
    }



    public LiveData<Byte> getLastStatusByte() {
        return lastStatusByte;
    }

    public LiveData<DeviceStatus> getDeviceStatusA() {
        return deviceStatusA;
    }


    /**
     * Returned as MutableLiveData rather than LiveData, so callers can set the value directly.
     */
    public MutableLiveData<Boolean> getActivityStarted() {
        return activityStarted;
    }

    public MutableLiveData<String> getDeviceNameInput() {
        return deviceNameInput;
    }

    public LiveData<Integer> getStartBitrate() {
        return startBitrate;
    }

    public LiveData<Integer> getBufferUnderruns() {
        return bufferUnderruns;
    }

    public LiveData<Integer> getL2capConnectionState() {
        return l2capConnectionState;
    }

    public LiveData<MultiButton.ButtonState> getOutputRouteButton() {
        return outputRouteButton;
    }

    public LiveData<FileInfo> getFileInfo() {
        return fileInfo;
    }

    public LiveData<Boolean> getAutoStartMonitoring() {
        return autoStartMonitoring;
    }

    public LiveData<Integer> getMonitoringWarning() {
        return monitoringWarning;
    }

    public LiveData<Boolean> getProximityStateFlag() {
        return proximityStateFlag;
    }

    public LiveData<Boolean> getLevelMeterEnabled() {
        return levelMeterEnabled;
    }

    public LiveData<MultiButton.ButtonState> getLimiterButton() {
        return limiterButton;
    }

    public LiveData<MultiButton.ButtonState> getLowCutButton() {
        return lowCutButton;
    }

    public LiveData<MultiButton.ButtonState> getFileTypeButton() {
        return fileTypeButton;
    }

    public LiveData<MultiButton.ButtonState> getInputModeButton() {
        return inputModeButton;
    }

    public LiveData<AudioEngineStatus> getAudioEngineStatus() {
        return audioEngineStatus;
    }

    @Override
    public LiveData<Byte> getDeviceIcon() {
        return deviceIcon;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.info("backPressed. connected l2cap? %b", connection.isConnected());
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    /**
     * loads device name, icon, address, battery level, charging state and device mode from intent
     */
    public boolean loadDeviceFromIntent(Intent intent)   {
        // Missing extras fall back to defaults: icon -1 (stored as a byte), battery 0, and both
        // flags false. A missing name leaves deviceName null, so the filename updates later log
        // and return.
        String device_name = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
        short device_icon = intent.getShortExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ICON", (short) -1);
        short battery_level = intent.getShortExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short) 0);
        boolean device_mode = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_DEVICE_MODE", false);
        boolean is_charging = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_CHARGING", false);
        String device_address = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
        deviceIcon.setValue((byte) device_icon);
        deviceAddress.setValue(device_address);
        deviceName.setValue(device_name);
        batteryInfo.setValue(new BatteryInfo(battery_level, 0, is_charging));
        deviceModeFlag.setValue(device_mode);
        // Success depends only on the address being present; every other extra may be missing.
        return device_address != null;
    }

    /**
     * Loads the intent values first, because createConnection reads deviceAddress. The manager is
     * built from the same intent with this object as its listener. If this returns false, neither
     * manager nor connection is created.
     */
    public boolean initFromIntent(Intent intent) {
        if (!loadDeviceFromIntent(intent)) {
            Logger.error("could not handle intent properly. Maybe deviceAddress is null");
            return false;
        }
        manager = new DeviceManager(intent, this);
        Logger.info("init called");
        this.connection = createConnection();
        return true;
    }

    /**
     * Returns null without an address. Otherwise it builds a connection whose listener copies each
     * report into the matching LiveData, which onSensorChanged and the screen read.
     */
    L2capConnection createConnection() {
        if (deviceAddress.getValue() == null) {
            return null;
        }
        return new L2capConnection(deviceAddress.getValue(), 192, new L2capConnection.Listener() {
            @Override
            public void onL2capStateChanged(int state) {
                Logger.info("connection state of l2cap connection changed to %d", state);
                l2capConnectionState.setValue(state);
            }

            @Override
            public void onStartBitrateChanged(int bitrate) {
                startBitrate.setValue(bitrate);
            }

            @Override
            public void onBufferUnderrunsChanged(int underruns) {
                bufferUnderruns.setValue(underruns);
            }

            @Override
            public void onConnectionEstablished(int value) {
                monitoringWarning.setValue(2);
            }

            @Override
            public void onMonitoringWarning(int warning) {
                monitoringWarning.setValue(warning);

            }

        });
    }

    /**
     * Returns true only when a stored device record holds a version for this device type that is
     * at least FirmwareVersions.MINIMUM_MONITORING_VERSION. A missing record or version counts as
     * unsupported.
     */
    public boolean isFirmwareSupported() {
        if (deviceRecord.getValue() == null) {
            Logger.warn("Could not determine firmware version of monitoring device");
            return false;
        }
        FirmwareVersion firmware_version = deviceRecord.getValue().getFirmwareVersion(DeviceType.TRACK_E);
        if (firmware_version == null) {
            Logger.warn("Could not determine firmware version of monitoring device");
            return false;
        }
        return firmware_version.compareTo(FirmwareVersions.MINIMUM_MONITORING_VERSION) >= 0;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Logger.debug("on lifecycle event onPause");
        super.onPauseBase();
        try {
            Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            SensorManager sensorManager = (SensorManager) getAppContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            Logger.warn("could not unregister listener. Probably not registered");
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        Logger.debug("on lifecycle event onStart");
        // activityStarted is set to true here and again in onStop. Only onConnectionStateChanged
        // with state 3 sets it back to false.
        activityStarted.setValue(true);
        super.onStartBase();

    }

    @Override
    public void onStop(LifecycleOwner owner) {
        Logger.debug("on lifecycle event onStop");
        super.onStopBase();
        activityStarted.setValue(true);

        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Logger.debug("on lifecycle event onResume");
        setAutoStartMonitoring(isAutoStartEnabled());
        Prefs.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDeviceIconRead(byte device_icon) {
        deviceIcon.setValue(device_icon);

    }

    @Override
    public void onDeviceNameChanged(String new_device_name) {
        deviceName.setValue(new_device_name);
        updateRecordingFilename();
        updatePlaybackFilename();
    }

    @Override
    public void onRecordingGainRead(byte[] response_array, byte response_id) {
        float received_gain, max_gain, min_gain;
        if (response_id == 12) {
            min_gain = ByteUtils.bytesToFloat(response_array, 4, 4);
            if (min_gain < 0) {
                Logger.error("onRecordingGainReadResponse: gainMin too small");
                return;
            }
            max_gain = ByteUtils.bytesToFloat(response_array, 8, 4);
            if (max_gain > 50) {
                Logger.error("onRecordingGainReadResponse: gainMax too big");
                return;
            }
        }
        else {
            if(recordingGain.getValue() == null) {
                Logger.warn("response has only gain but max and min values are not known. Will read recordingGain chara again");
                manager.readRecordingGain();
                return;
            }
            min_gain = recordingGain.getValue().getMin();
            max_gain = recordingGain.getValue().getMax();

        }
        received_gain = ByteUtils.bytesToFloat(response_array, 0, 4);
        if ((received_gain > max_gain) || (received_gain < min_gain)) {
            Logger.warn("onRecordingGainReadResponse: invalid gain level: %s. Min: %s, Max: %s", received_gain, min_gain, max_gain);
            return;
        }
        Logger.debug("onRecordingGainReadResponse: new recording gain: %s", received_gain);
        recordingGain.setValue(new RecordingGain(received_gain, min_gain, max_gain));
    }

    @Override
    public void onDeviceAddressRead(String device_address) {
        deviceAddress.setValue(device_address);
    }

    @Override
    public void onDeviceModeRead(boolean device_mode) {
        deviceModeFlag.setValue(device_mode);
    }

    @Override
    public void onDeviceNameUpdate(String device_name_string) {
        DeviceRecord device_record;
        if (deviceRecord.getValue() == null) {
            device_record = new DeviceRecord();
        }
        else {
            device_record = deviceRecord.getValue();
        }
        device_record.setDeviceName(device_name_string);
        saveDeviceRecord(device_record);
    }



    @Override
    public void onDeviceModelRead(String device_model_string) {
        DeviceRecord device_record;
        if (deviceRecord.getValue() == null) {
            device_record = new DeviceRecord();
        }
        else {
            device_record = deviceRecord.getValue();
        }
        device_record.setDeviceModel(device_model_string);
        saveDeviceRecord(device_record);
    }

    @Override
    public void onSerialNumberRead(String serial_number_string) {
        DeviceRecord device_record;
        if (deviceRecord.getValue() == null) {
            device_record = new DeviceRecord();
        }
        else {
            device_record = deviceRecord.getValue();
        }
        device_record.setSerialNumber(serial_number_string);
        saveDeviceRecord(device_record);
    }

    @Override
    public void onFirmwareVersionRead(String firmware_string) {
        DeviceRecord device_record;
        if (deviceRecord.getValue() == null) {
            device_record = new DeviceRecord();
        }
        else {
            device_record = deviceRecord.getValue();
        }
        device_record.setFirmware(firmware_string);
        saveDeviceRecord(device_record);
    }

    @Override
    public void onConnectionStateChanged(int new_state) {
        gattState.setValue(new_state);
        if (new_state == 3) {
            activityStarted.setValue(false);
            requestMonitoringBitrate();
        }
    }


    @Override
    public void onBatteryInfoRead(BatteryInfo battery_info_obj) {
        batteryInfo.setValue(battery_info_obj);
    }

    @Override
    public void onConnectionFlagsRead(boolean flag_a, boolean flag_b) {
        connectionFlagA.setValue(flag_a);
        connectionFlagB.setValue(flag_b);
    }

    @Override
    public void onStatusUpdate(StatusUpdate updated_status) {
        statusUpdate.setValue(updated_status);
        notifyChanged();
    }

    @Override
    public void onDeviceStatusARead(DeviceStatus device_status_object) {
        deviceStatusA.setValue(device_status_object);

    }

    @Override
    public void onDeviceStatusBRead(DeviceStatus device_status_object) {
        deviceStatusB.setValue(device_status_object);
    }

    @Override
    public void onSdCardStatusRead(SdCardStatus sd_card_status) {
        sdCardStatus.setValue(sd_card_status);
    }


    @Override
    public void onFileInfoRead(FileInfo file_info) {
        fileInfo.setValue(file_info);
    }

    @Override
    public void onMediaIndexRead(MediaIndex media_index_obj) {
        mediaIndex.setValue(media_index_obj);
        updateRecordingFilename();
        updatePlaybackFilename();
        if (media_index_obj.isPlaybackValid()) {
            manager.readFileInfo();
        }
    }

    @Override
    public void onWaveformRead(byte waveform_sample) {
        // The signed sample byte becomes a float; the second field is left null.
        waveform.setValue(new WaveformView.Sample((float) waveform_sample, null));
    }

    @Override
    public void onLevelRead(byte level) {
        // Only the first LevelData field is set; the others stay null.
        levelMeter.setValue(new LevelMeterView.LevelData((float) level, null, null, null, null));
    }

    @Override
    public void onPeakLevelRead(byte new_peak_level) {
        // The byte is widened to int before Math.abs, so -128 becomes 128 instead of staying
        // negative.
        peakLevel.setValue(new LevelMeterView.LevelData((float) Math.abs(new_peak_level), null, null, null, null));
    }


    @Override
    public void onAudioEngineStatusRead(AudioEngineStatus audio_engine_status) {
        audioEngineStatus.setValue(audio_engine_status);
    }

    @Override
    public void onPlaybackPositionRead(float position_seconds) {
        if ((getFileInfo().getValue() == null) || (position_seconds > getFileInfo().getValue().getDuration()) || (position_seconds < 0)) {
            Logger.warn("onPlaybackPositionReadResponse: No file duration or invalid playback playbackPositionInSeconds: %s", position_seconds);
            return;
        }
        int position_percent = (int) (position_seconds / getFileInfo().getValue().getDuration() * 100.0f);
        Logger.debug("onPlaybackPositionReadResponse: new playback Position: %f (%d percentage of fileDuration)", position_seconds, position_percent);
        playbackPercentage.setValue(position_percent);
    }

    @Override
    public void onRecordingTimeRead(byte[] raw_data) {
        if (raw_data.length != 4) {
            Logger.warn("onPlaybackRecordingTimeChanged: invalid length of array: %s", raw_data.length);
            return;
        }
        int float_value = (int) ByteUtils.bytesToLong(ByteUtils.reverseBytes(raw_data));
        float recording_time = Float.intBitsToFloat(float_value);
        recordingTime.setValue(recording_time);
    }

    @Override
    public void onPlaybackSpeedRead(byte speed, byte direction) {
        if (playbackState.getValue() == null){
            Logger.warn("playbackState is null, can not set speed");
            return;
        }
        playbackState.setValue(playbackState.getValue().withSpeed(speed, direction));
    }

    /**
     * File type 0 sets the limiter button's second field to false and skips reading. Any other
     * type shows a placeholder value -1 with the field true, and onLimiterRead replaces it
     * with the real state.
     */
    @Override
    public void onFileTypeRead(byte value) {
        fileTypeButton.setValue(new MultiButton.ButtonState(value, null, null));
        if (value == 0) {
            limiterButton.setValue(new MultiButton.ButtonState(null, false, null));
        }
        else {
            limiterButton.setValue(new MultiButton.ButtonState((byte) -1, true, null));
            manager.readLimiter();
        }
        // Also passes the file type to the level meter as its second field.
        levelMeter.setValue(new LevelMeterView.LevelData(null, (int)value, null, null, null));
    }

    @Override
    public void onLimiterRead(byte state) {
        if (fileTypeButton.getValue() != null) {
            boolean is_first_file_type = fileTypeButton.getValue().activatedButton.byteValue() == 0;
            limiterButton.setValue(new MultiButton.ButtonState(state, !is_first_file_type, null));
        }
    }

    @Override
    public void onHeadphoneVolumeRead(float value) {
        headphoneVolume.setValue(value);
    }

    @Override
    public void onLowCutRead(byte low_cut) {
        lowCutButton.setValue(new MultiButton.ButtonState(low_cut, null, null));
    }

    @Override
    public void onOutputRouteRead(byte output_route) {
        outputRouteButton.setValue(new MultiButton.ButtonState(output_route, null, null));

    }

    @Override
    public void onInputPreAmpRead(byte new_pre_amp_level) {
        preAmpButton.setValue(new MultiButton.ButtonState(new_pre_amp_level, null, null));
        if (new_pre_amp_level != 0) {
            Logger.warn("onInputPreAmpReadResponse: preamp was not set to low (" + (int) new_pre_amp_level + "). setting this legacy state to only allowed state (low)");
            setPreAmpLevel((byte) 0x00);
        }
    }

    @Override
    public void onMeterEnabledChanged(boolean meter_enabled) {
        // Publishes the flag itself, and also a LevelData with only its fifth field set.
        levelMeterEnabled.setValue(meter_enabled);
        levelMeter.setValue(new LevelMeterView.LevelData(null, null, null, null, meter_enabled));
    }

    @Override
    public void onSensitivityRead(int sensitivity_value) {
        sensitivity.setValue(sensitivity_value);
    }

    @Override
    public void onProximityReading(int value) {
        proximityReading.setValue(value);
    }

    @Override
    public void onRawDataRead(byte response_id, byte[] raw_data) {
    }


    @Override
    public void onOutputLevelRead(int output_level_value) {
        outputLevel.setValue(output_level_value);
    }



    @Override
    public void onInputSelectRead(byte input_select) {
        inputModeButton.setValue(new MultiButton.ButtonState(input_select, null, null));
    }

    @Override
    public void onLastStatusByteRead(byte last_status_byte) {
        lastStatusByte.setValue(last_status_byte);
    }

    @Override
    public void onErrorRead(ErrorInfo error_info) {
        statusText.setValue(error_info.toString());
    }


    @Override
    public void onDeviceStatusByte(byte status_value) {
        int new_status = ByteUtils.toUnsignedInt(status_value);
        int old_status = statusByte.getValue() == null ? -1 : statusByte.getValue();
        boolean is_initialised = (statusByte.getValue() == null);

        if((new_status == 4) && ((recordingState.getValue() == null) || !recordingState.getValue())) {
            recordingState.setValue(true);
        }
        else if((new_status != 4) && ((recordingState.getValue() == null) || recordingState.getValue())) {
            recordingState.setValue(false);
        }
        else if ((new_status == 5) && ((playbackState.getValue() == null) || (playbackState.getValue().getState() == -1) || (playbackState.getValue().getState() == 0))) {
            playbackState.setValue(new PlaybackState(1));
        }
        else if ((new_status != 5) && ((playbackState.getValue() == null) || (playbackState.getValue().getState() == -1) || playbackState.getValue().isPlaying()))  {
            playbackState.setValue(new PlaybackState(0));

        }
        // Leaving status 9 sets autoRecordFlag to true if the new status is 8, and to false
        // otherwise. The first status byte never does this.
        if ((new_status != 9) && (!is_initialised) && (old_status == 9)) {
            autoRecordFlag.setValue((new_status == 8));
        }

        // Any change into a status of 0x80 or higher reads status details. A change into 145
        // matches this rule and the next one, so details are read twice.
        if ((new_status >= 0x80) && (!is_initialised) && (new_status != old_status)) {
             manager.readStatusDetails();
        }
        if ((new_status == 145) && ((is_initialised) || (old_status != 145))) {
            manager.readStatusDetails();
        }
        // A move from status 8 to status 3 reads the media index again.
        if ((new_status == 0x03) && (!is_initialised) && (old_status == 0x08)) {
            manager.readMediaIndex();
        }

        // store new status value if it is different than old value or if just initialised
        if ((is_initialised) || (old_status != new_status)) {
            statusByte.setValue(new_status);
        }

    }

    public boolean setConnectionActive(boolean connect) {
        // Connecting returns the result of connect. Disconnecting first saves the current start
        // bitrate, then disconnects, and always returns true.
        if (connect) {
            return connection.connect();
        }
        else {
            applyStartBitrate();
            connection.disconnect();
        }
        return true;
    }

    /**
     * shortens the name by whole code points until it fits into 12 bytes
     */
    public String truncateDeviceName(String device_name) {
        // getBytes uses the platform default charset, which is UTF-8 on Android. Each pass drops
        // the last code point. For example, seven "Ä" characters (14 bytes) lose one and stop at
        // 12 bytes. Below API 24, the name is returned unchanged.
        if (!device_name.isEmpty() && device_name.getBytes().length > 12) {
            Logger.info("entered device name with length " + device_name.length() + " is too long. resetting");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                while (device_name.getBytes().length > 12) {
                    device_name = device_name.subSequence(0, device_name.offsetByCodePoints(0, (int) device_name.codePoints().count() - 1)).toString();
                }
            }
        }
        return device_name;
    }


    public void removeConnectedDevice() {
        // Removes the device from the database by its address, then ends the manager's connection.
        Logger.info("removeConnectedDevice: remove connected device");
        DeviceDatabase.getInstance().removeDevice(deviceAddress.getValue());
        manager.disconnect();
    }



    public void togglePlayback() {
        // State 1 stops playback. States 0, 2, 3 and 4 start it. State -1 and any other value do
        // nothing.
        if (playbackState.getValue() == null) {
            Logger.warn("invalid playbackState");
            return;
        }
        switch (playbackState.getValue().getState()) {
            case 1:
                stopPlayback();
                break;
            case 0:
            case 2:
            case 3:
            case 4:
                setPlaybackActive(true);
                break;
        }
    }

    public void setPlaybackModeOn() {
        setPlaybackMode((byte) 0x01);
    }

    public void setPlaybackModeOff() {
        setPlaybackMode((byte) 0x00);
    }

    private void stopPlayback() {
        // Button 0 ends playback, and the local state is set to 2 without waiting for the device.
        this.sendPlaybackCommand((byte) 0x00, (byte) 0x00);
        playbackState.setValue(new PlaybackState(2));
    }

    public void pausePlayback() {
        sendPlaybackState((byte) 0x01);
    }

    public void startPlayback() {
        sendPlaybackState((byte) 0x00);
    }

    public RecordingGain buildRecordingGain(float new_gain_percent) {
        // Maps 0..100 percent onto the last known device bounds through
        // RecordingGain.fromPercentage. It returns null when the percent is out of range or no
        // bounds have been read yet. It does not change recordingGain itself; the device's reply
        // does that.
        if ((new_gain_percent < 0) || (new_gain_percent > 100)) {
            Logger.error("setRecordGainPercentage: can not set gain because out of bounds. Please provide value in percentage");
            return null;
        }
        if (recordingGain.getValue() == null) {
            Logger.error("sendRecordingGainUpdate: invalid bounds");
            return null;
        }
        float gain_value = RecordingGain.fromPercentage(new_gain_percent, recordingGain.getValue().getMin(), recordingGain.getValue().getMax());
        return new RecordingGain(gain_value, recordingGain.getValue().getMin(), recordingGain.getValue().getMax());
    }

    /**
     * different from setRecordingGain: different unit (percentage instead of db)
     */
    public void setRecordingGainPercentage(float new_gain_percent) {
        RecordingGain new_gain = buildRecordingGain(new_gain_percent);
        if (new_gain == null) {
            Logger.warn("invalid recording gain");
            return;
        }
        Logger.debug("setRecordingGainPercentage: set new recording gain: %s", new_gain.getGain());
        manager.writeRecordingGain(ByteUtils.floatToBytes(new_gain.getGain()));
    }

    public void setRecordingGain(float new_gain) {
        // Checks against a fixed 0..50 range, the same upper limit onRecordingGainRead enforces,
        // not against the bounds reported by the device.
        if ((new_gain < 0) || (new_gain > 50)) {
            Logger.error("setRecordGainPercentage: can not set gain because out of bounds. Please provide value in percentage");
            return;
        }
        byte[] gain_array = ByteUtils.floatToBytes(new_gain);
        Logger.debug("setRecordingGain: set new recording gain: %s dB", new_gain);
        manager.writeRecordingGain(gain_array);
    }

    public void toggleRecord() {
        if (recordingState.getValue() == null) {
            Logger.error("setRecord: record state is null");
            return;
        }
        if (!recordingState.getValue()) {
            sendRecordCommand((byte) 0x01);
        }
        else {
            sendRecordCommand((byte) 0x00);
        }
    }

    public void setUserSwitchAssignment(byte assignment) {
        // Only assignments 0 to 3 are written; anything else is logged.
        if ((assignment == 0x00) || (assignment == 0x02) || (assignment == 0x01) || (assignment == 0x03)) {
            manager.writeUserSwitchAssignment(assignment);
        }
        else {
            Logger.error("setUserSwitchAssignment: invalid value: %s", assignment);
        }
    }

    public void sendDeviceReset() {
        manager.writeResetState((byte) 0x00);
    }

    public void resetDevice() {
        manager.resetDevice();
    }

    public void resetAudioEngineStatus() {
        // Sends six bytes, all zero.
        byte[] new_status = new byte[6];
        new_status[0] = 0x00;
        Logger.info("resetAudioEngineStatus: write array " + Arrays.toString(new_status) + " to reset audio engine");
        manager.writeAudioEngineStatus(new_status);
    }

    public void setLedBrightnessLimit(int percent) {
        if ((percent < 0) || (percent > 100)) {
            Logger.error("setLedBrightnessLimit: can not set brightness because out of bounds");
            return;
        }
        // Maps 0..100 percent onto 25..255: 0 gives 25, 50 gives 115 + 25 = 140, 100 gives 255.
        int value = (int) (percent / 100.0f * 230.0f) + 25;
        manager.writeLedBrightnessLimit(new byte[] { ByteUtils.toByte(value) });
    }

    public void setHeadphoneVolume(float new_headphone_volume) {
        // For example, 75 percent becomes -10 dB before it is encoded as float bytes.
        if ((new_headphone_volume < 0) || (new_headphone_volume > 100)) {
            Logger.error("setHeadphoneVolume: can not set volume because out of bounds");
            return;
        }
        // calculate dB from percent
        float headphone_volume_dB = percentToDb(new_headphone_volume);
        manager.writeHeadphoneVolume(ByteUtils.floatToBytes(headphone_volume_dB));

    }

    public void setPlaybackPositionPercent(int position_percent) {
        // Needs a known, non-zero duration. For example, 40 percent of a 300 s file is sent as 120
        // s.
        if ((fileInfo.getValue() == null) || (fileInfo.getValue().getDuration() == 0) || ((position_percent < 0) || (position_percent > 100))) {
            Logger.warn("setPlaybackPositionInPercentage: invalid values for position or duration of file: position: %s", position_percent);
            return;
        }
        float position_seconds = (position_percent / 100.0f) * fileInfo.getValue().getDuration();
        manager.writePlaybackPosition(ByteUtils.floatToBytes(position_seconds));
    }
    public void setInputMode(byte new_input_mode) {
        if ((new_input_mode == 0x00) || (new_input_mode == 0x01)) {
            manager.writeInputMode(new_input_mode);
        }
    }

    public void setLowCut(byte new_low_cut) {
        if ((new_low_cut == 0x00) || (new_low_cut == 0x01)) {
            manager.writeLowCut(new_low_cut);
        }
    }

    public void setLimiter(byte new_limiter_mode) {
        // Unlike the other setters, this writes any value without a range check.
        manager.writeLimiter(new_limiter_mode);

    }

    public void setPreAmpLevel(byte new_pre_amp_level) {
        if ((new_pre_amp_level == 0x00) || (new_pre_amp_level == 0x01) || (new_pre_amp_level == 0x02)) {
            manager.writePreAmpLevel(new_pre_amp_level);
        }
    }

    public void toggleEarpieceMonitoring() {
        // Flips the stored preference and emits the mode matching the new value: a previously
        // enabled setting gives DEFAULT_MONITORING.
        boolean earpiece_monitoring_enabled_key = Prefs.getBoolean(getAppContext().getString(R.string.preference_key_earpiece_monitoring_enabled));
        Prefs.putBoolean(getAppContext().getString(R.string.preference_key_earpiece_monitoring_enabled), !earpiece_monitoring_enabled_key);
        monitoringMode.setValue(earpiece_monitoring_enabled_key ? TrackEActivityViewModel.MonitoringMode.DEFAULT_MONITORING : TrackEActivityViewModel.MonitoringMode.EARPIECE_MONITORING);
    }
    public void setSensitivity(byte new_sensitivity) {
        if ((new_sensitivity == 0x00) || (new_sensitivity == 0x01)) {
            manager.writeSensitivity(new_sensitivity);
        }
    }

    private boolean isAutoStartEnabled() {
        boolean auto_start_enabled = Prefs.getBoolean(Prefs.KEY_MONITORING_AUTOSTART);
        Logger.info("Setting autoStart to %b", auto_start_enabled);
        return auto_start_enabled;
    }

    public void setOutputRoute(byte new_output_route) {
        if ((new_output_route == 0x00) || (new_output_route == 0x01)) {
            manager.writeOutputRoute(new_output_route);
        }
    }

    private void applyStartBitrate() {
        // Only a positive bitrate is saved; requestMonitoringBitrate uses it as the start value
        // for the next connection.
        if ((startBitrate.getValue() != null) && (startBitrate.getValue() > 0)) {
            Logger.info("set start bitrate for next connection to %d", startBitrate.getValue());
            Prefs.putInt(Prefs.KEY_MONITORING_START_BITRATE, startBitrate.getValue());
        }
    }

    private void requestMonitoringBitrate() {
        // Starts from the saved bitrate, or 16 if none is saved, within the range 16..128. The
        // arguments go in the order start, max, min.
        int start = Prefs.getInt(Prefs.KEY_MONITORING_START_BITRATE, 16);
        int min = 16;
        int max = 128;

        connection.requestBitrate(ByteUtils.toByte(start), ByteUtils.toByte(max), ByteUtils.toByte(min));
        Logger.info("request monitoring bitrate. Start: %d max: %d, min: %d ", start, max, min);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.info("onSensorChanged: %s, accuracy: %d, value: %f", event.sensor.toString(), event.accuracy, event.values[0]);
        if ((l2capConnectionState.getValue() == null) || (gattState.getValue() == null)) {
            Logger.warn("l2cap connectionState invalid. Can not decide whether to start or stop monitoring");
            return;
        }
        int l2cap_connection_state = l2capConnectionState.getValue();
        if (gattState.getValue() != 3) {
            Logger.warn("can not apply autoS tart because gatt connection is not verified");
            return;
        }

        if ((event.values[0] < 2.0f) && (l2cap_connection_state == 0)) {
            Logger.debug("connect l2cap due to proximity sensor value exceeded MONITORING_AUTOSTART_PROXIMITY_THRESHOLD_STOP");
            setConnectionActive(true);
            proximityStateFlag.setValue(true);
        }
        else if ((event.values[0] > 4.0f) && (l2cap_connection_state == 2)) {
            Logger.debug("disconnect l2cap due to proximity sensor value exceeded MONITORING_AUTOSTART_PROXIMITY_THRESHOLD_STOP");
            setConnectionActive(false);
            proximityStateFlag.setValue(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Logger.debug("onAccuracyChanged: \naccuracy: %d \nsensor: %s", accuracy, sensor.toString());
    }

    public void setDeviceName(String new_device_name) {
        // Writes only while the manager is connected. It does not shorten the name;
        // truncateDeviceName is a separate call.
        if (!manager.isConnected()) {
            Logger.error("setDeviceName: can not write device name because not connected");
            return;
        }
        Logger.info("setDeviceName: writing device name: %s", new_device_name);
        manager.writeDeviceName(new_device_name);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.info("preference changed: %s", key);
        // Only the auto-start key is handled, and it reapplies the sensor registration with false
        // as the default.
        if (key.equals(Prefs.KEY_MONITORING_AUTOSTART)) {
            setAutoStartMonitoring(sharedPreferences.getBoolean(key, false));
        }
    }

    /**
     * Emitted by toggleEarpieceMonitoring to match the new value of the earpiece preference.
     */
    public enum MonitoringMode {
        DEFAULT_MONITORING,
        EARPIECE_MONITORING
    }
}
