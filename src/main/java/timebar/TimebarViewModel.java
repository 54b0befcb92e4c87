package timebar;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.y_2;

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
    public final y_2<Boolean> paused = new y_2<>(false);
    public final y_2<Boolean> startBatteryTimer = new y_2<>();
    public final y_2<Boolean> startScan = new y_2<>();
    public final y_2<Boolean> stopScan = new y_2<>();
    public final y_2<Boolean> stopTentacleTimer = new y_2<>();
    public final y_2<Boolean> stopScreenTimer = new y_2<>();
    public final y_2<Boolean> hideTimecodeMatchPopup = new y_2<>();
    public final y_2<FrameRate> framerate = new y_2<>();
    public final y_2<BatteryInfo> batteryState = new y_2<>();
    public final y_2<Integer> usbSelection = new y_2<>(-1);
    public final y_2<Boolean> secondaryButtonActive = new y_2<>(false);
    public final y_2<Boolean> primaryButtonActive = new y_2<>(false);
    /** Any change the controls show: connection state or transport status. */
    public final y_2<Integer> controlsRefresh = new y_2<>();
    public final y_2<Boolean> recordingEvent = new y_2<>(false);
    public final y_2<Boolean> playState = new y_2<>(false);
    public final y_2<String> deviceLabel = new y_2<>();
    /** 0 internal clock, 1 external (LTC in), 2 wireless sync. */
    public final y_2<Integer> timecodeSource = new y_2<>();
    public UsbSession usbSession;
    private DeviceManager manager;

    public TimebarViewModel(Application application) {
        super(application);
    }

    public void startCommunication() {
        deviceLabel.g(getApp().getString(usbSession != null ? R.string.timebar_label_usb : R.string.timebar_label));
        if (usbSession != null) {
            usbSession.open();
        } else if (deviceAddress.d() != null) {
            manager = new DeviceManager(new Intent().putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS",
                    (String) deviceAddress.d()), this);
            startScan.g(true);
        }
    }

    public void stopCommunication() {
        stopScan.g(true);
        stopTentacleTimer.g(true);
        stopScreenTimer.g(true);
        if (manager != null) {
            manager.disconnect();
            manager = null;
        }
        if (usbSession != null) {
            usbSession.close();
        }
    }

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
        TentacleDevice heard = manager == null ? null : DeviceDatabase.getDevice((String) deviceAddress.d());
        TentacleAdvertisement advertisement = heard == null ? null : heard.getAdvertisement();
        if (advertisement != null && !DeviceUtils.hasDisappeared(heard)) {
            deviceMode.g(new DeviceMode(advertisement.isGreenMode()));
        }
    }

    /** Play, or pause while playing. */
    public void onPrimaryButton() {
        write(DeviceManager.RECORD, (byte) (Boolean.TRUE.equals(playState.d()) ? 3 : 2));
    }

    /** Record, or stop while recording, playing or paused. */
    public void onSecondaryButton() {
        boolean idle = !Boolean.TRUE.equals(recordingEvent.d()) && !Boolean.TRUE.equals(playState.d()) && !Boolean.TRUE.equals(paused.d());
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
        connectionState.g(state);
        primaryButtonActive.g(state == 3 && !Boolean.TRUE.equals(recordingEvent.d()));
        secondaryButtonActive.g(state == 3);
        controlsRefresh.g(state);
        if (state == 3) {
            for (byte command : new byte[]{DeviceManager.DEVICE_NAME, DeviceManager.DEVICE_ICON, DeviceManager.FRAMERATE,
                    DeviceManager.TIMECODE_SOURCE, DeviceManager.BATTERY, DeviceManager.RECORD}) {
                write(command);
            }
            startBatteryTimer.g(true);
        }
    }

    @Override
    public void onBatteryInfoRead(BatteryInfo batteryInfo) {
        batteryState.g(batteryInfo);
    }

    @Override
    public void onDeviceModeRead(boolean running) {
        deviceMode.g(new DeviceMode(running));
    }

    @Override
    public void onRawDataRead(byte command, byte[] payload) {
        if (payload.length == 0) {
            return;
        }
        switch (command) {
            case DeviceManager.DEVICE_NAME:
                deviceName.g(new String(payload, StandardCharsets.UTF_8));
                break;
            case DeviceManager.DEVICE_ICON:
                deviceIcon.g(payload[0]);
                break;
            case DeviceManager.FRAMERATE:
                framerate.g(new FrameRate(payload[0], payload[1] == 1, payload[2] == 1));
                break;
            case DeviceManager.TIMECODE_SOURCE:
                timecodeSource.g((int) payload[0]);
                break;
            case DeviceManager.RECORD:
                playState.g(payload[0] == PLAYING);
                paused.g(payload[0] == PAUSED);
                recordingEvent.g(payload[0] == RECORDING);
                primaryButtonActive.g(payload[0] != RECORDING);
                controlsRefresh.g((int) payload[0]);
                break;
            default:
                break;
        }
    }
}
