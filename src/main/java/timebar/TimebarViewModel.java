/*
 * Holds the Timebar screen's state as LiveData that the activity and pane observers watch, and
 * routes commands to whichever link is open. startCommunication uses usbSession or deviceAddress
 * as already set, and stopCommunication undoes it. The connection callback enables the buttons
 * and, on state 3, asks for every displayed value. onRawDataRead turns each reply into LiveData
 * updates, and the transport reply sets playState, paused and recordingEvent together so that at
 * most one is true.
 */
package timebar;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.R;

import java.nio.charset.StandardCharsets;

import base.BaseDeviceViewModel;
import base.CommandSource;
import base.StatusSource;
import core.DeviceDatabase;
import core.DeviceUtils;
import device.DeviceManager;
import model.BatteryInfo;
import model.DeviceMode;
import timecode.sync.FrameRate;
import usb.UsbSession;

/**
 * The Timebar screen's device (product 3): over Bluetooth through device.DeviceManager to the
 * address the screen was opened with or, when a USB device was selected, through usbSession. Once
 * the link is ready it reads the device's name, icon, frame rate, timecode source, battery and
 * transport status (DeviceManager's table) and starts the screen's battery timer and advertisement
 * scan, which keep battery, status and (over Bluetooth from the advertisement) mode live. The
 * controller's primary button plays or pauses, its secondary one records or stops; each command's
 * reply is the status the panes show. The screen's timers and scan start and stop through the
 * events of the same names.
 */
public class TimebarViewModel extends BaseDeviceViewModel implements DeviceManager.Listener, CommandSource, StatusSource {
    /** Transport status bytes (DeviceManager.RECORD). */
    public static final int IDLE = 3, RECORDING = 4, PLAYING = 5, PAUSED = 6;
    public final MutableLiveData<Boolean> paused = new MutableLiveData<>(false);
    /**
     * The timer and scan events are only ever set to true here; observers act on the change, not
     * on the value.
     */
    public final MutableLiveData<Boolean> startBatteryTimer = new MutableLiveData<>();
    public final MutableLiveData<Boolean> startScan = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stopScan = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stopTentacleTimer = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stopScreenTimer = new MutableLiveData<>();
    public final MutableLiveData<Boolean> hideTimecodeMatchPopup = new MutableLiveData<>();
    public final MutableLiveData<FrameRate> framerate = new MutableLiveData<>();
    public final MutableLiveData<BatteryInfo> batteryState = new MutableLiveData<>();
    public final MutableLiveData<Integer> usbSelection = new MutableLiveData<>(-1);
    public final MutableLiveData<Boolean> secondaryButtonActive = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> primaryButtonActive = new MutableLiveData<>(false);
    /** Any change the controls show: connection state or transport status. */
    public final MutableLiveData<Integer> controlsRefresh = new MutableLiveData<>();
    public final MutableLiveData<Boolean> recordingEvent = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> playState = new MutableLiveData<>(false);
    public final MutableLiveData<String> deviceLabel = new MutableLiveData<>();
    /** 0 internal clock, 1 external (LTC in), 2 wireless sync. */
    public final MutableLiveData<Integer> timecodeSource = new MutableLiveData<>();
    /**
     * When this is non-null at startCommunication, USB is used instead of the device address.
     */
    public UsbSession usbSession;
    /**
     * Created only for a Bluetooth link and cleared by stopCommunication; non-null means Bluetooth
     * is in use.
     */
    private DeviceManager manager;

    public TimebarViewModel(Application application) {
        super(application);
    }

    public void startCommunication() {
        deviceLabel.setValue(getApp().getString(usbSession != null ? R.string.timebar_label_usb : R.string.timebar_label));
        if (usbSession != null) {
            usbSession.open();
        } else if (deviceAddress.getValue() != null) {
            manager = new DeviceManager(new Intent().putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS",
                    (String) deviceAddress.getValue()), this);
            // The advertisement scan starts only for Bluetooth, since only there is the mode read
            // from advertisements.
            startScan.setValue(true);
        }
    }

    public void stopCommunication() {
        stopScan.setValue(true);
        stopTentacleTimer.setValue(true);
        stopScreenTimer.setValue(true);
        if (manager != null) {
            manager.disconnect();
            manager = null;
        }
        if (usbSession != null) {
            usbSession.close();
        }
    }

    /**
     * Bluetooth takes precedence when both links exist; with neither, the command is dropped
     * silently.
     */
    private void write(byte command, byte... payload) {
        if (manager != null) {
            manager.write(command, payload);
        } else if (usbSession != null) {
            usbSession.write(command, payload);
        }
    }

    /** The battery timer's tick: battery and status asked for, the mode taken from the advertisement heard. */
    public void readLiveValues() {
        write(DeviceManager.BATTERY);
        write(DeviceManager.RECORD);
        // Over USB there is no manager, so no advertisement is looked up and the mode stays as
        // last read.
        TentacleDevice heard = manager == null ? null : DeviceDatabase.getDevice((String) deviceAddress.getValue());
        TentacleAdvertisement advertisement = heard == null ? null : heard.getAdvertisement();
        // An advertisement from a device that has disappeared is not used, so the mode keeps its
        // last value.
        if (advertisement != null && !DeviceUtils.hasDisappeared(heard)) {
            deviceMode.setValue(new DeviceMode(advertisement.isGreenMode()));
        }
    }

    /** Play, or pause while playing. */
    public void onPrimaryButton() {
        // Sends 3 while playing and 2 otherwise. A paused device therefore also gets 2, which
        // matches the resume label the controller shows.
        write(DeviceManager.RECORD, (byte) (Boolean.TRUE.equals(playState.getValue()) ? 3 : 2));
    }

    /** Record, or stop while recording, playing or paused. */
    public void onSecondaryButton() {
        // Idle means none of the three transport flags is true. Idle sends 1 (record); anything
        // else sends 0 (stop).
        boolean idle = !Boolean.TRUE.equals(recordingEvent.getValue()) && !Boolean.TRUE.equals(playState.getValue()) && !Boolean.TRUE.equals(paused.getValue());
        write(DeviceManager.RECORD, (byte) (idle ? 1 : 0));
    }

    /** Bluetooth only: the device has no icon on USB. */
    public void writeDeviceIcon(byte icon) {
        if (manager != null) {
            manager.write(DeviceManager.DEVICE_ICON, icon);
        }
    }

    @Override
    public void onConnectionStateChanged(int state) {
        connectionState.setValue(state);
        // Primary stays disabled while recording, so play cannot be pressed then. Secondary
        // depends only on being connected.
        primaryButtonActive.setValue(state == 3 && !Boolean.TRUE.equals(recordingEvent.getValue()));
        secondaryButtonActive.setValue(state == 3);
        controlsRefresh.setValue(state);
        if (state == 3) {
            // On connect every displayed value is requested once, and the replies arrive through
            // the listener callbacks below.
            for (byte command : new byte[]{DeviceManager.DEVICE_NAME, DeviceManager.DEVICE_ICON, DeviceManager.FRAMERATE,
                    DeviceManager.TIMECODE_SOURCE, DeviceManager.BATTERY, DeviceManager.RECORD}) {
                write(command);
            }
            // Battery and status are then polled by the battery timer.
            startBatteryTimer.setValue(true);
        }
    }

    @Override
    public void onBatteryInfoRead(BatteryInfo batteryInfo) {
        batteryState.setValue(batteryInfo);
    }

    @Override
    public void onDeviceModeRead(boolean running) {
        deviceMode.setValue(new DeviceMode(running));
    }

    @Override
    public void onRawDataRead(byte command, byte[] payload) {
        // Empty replies are dropped before any payload[0] read.
        if (payload.length == 0) {
            return;
        }
        switch (command) {
            case DeviceManager.DEVICE_NAME:
                deviceName.setValue(new String(payload, StandardCharsets.UTF_8));
                break;
            case DeviceManager.DEVICE_ICON:
                deviceIcon.setValue(payload[0]);
                break;
            case DeviceManager.FRAMERATE:
                // Reads three bytes: the rate, then two flags that count as set only when equal to
                // 1. For example, {25, 0, 1} gives 25 with only the second flag set.
                framerate.setValue(new FrameRate(payload[0], payload[1] == 1, payload[2] == 1));
                break;
            case DeviceManager.TIMECODE_SOURCE:
                timecodeSource.setValue((int) payload[0]);
                break;
            case DeviceManager.RECORD:
                // One status byte sets all three flags. For example, 5 (PLAYING) makes playState
                // true and paused and recordingEvent false, while IDLE (3) clears all three.
                playState.setValue(payload[0] == PLAYING);
                paused.setValue(payload[0] == PAUSED);
                recordingEvent.setValue(payload[0] == RECORDING);
                // As in the connection callback, primary is enabled for any status except
                // recording.
                primaryButtonActive.setValue(payload[0] != RECORDING);
                // The raw status is posted so the controller redraws; the controller does not read
                // the value itself.
                controlsRefresh.setValue((int) payload[0]);
                break;
            default:
                break;
        }
    }
}
