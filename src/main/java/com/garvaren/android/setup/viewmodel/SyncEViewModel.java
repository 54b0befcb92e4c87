/*
 * Drives the Sync E screen. handleIntent fills the LiveData from the launch intent, and start then
 * opens either a Bluetooth DeviceManager or the USB UsbSyncManager as device and begins a refresh
 * loop on the main thread; stop ends both. Replies from the link arrive as listener calls, mainly
 * onRawDataRead, and overwrite the values taken from the intent. Setters only write to device: the
 * screen changes when the device answers. Call handleIntent before start; every write is dropped
 * while device is null.
 */
package com.garvaren.android.setup.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.TentacleTimecode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Locale;

import core.DeviceDatabase;
import core.DeviceUtils;
import core.FirmwareInfo;
import core.UsbSyncManager;
import device.DeviceManager;
import device.SyncECommands;
import model.BatteryInfo;
import model.UserBits;
import model.ErrorMessage;
import model.SingleLiveEvent;
import timecode.sync.FrameRate;
import devicescreen.DeviceViewModel;
import devicescreen.ScreenNavigator;
import devicescreen.ScreenRouter;
import synce.SyncEIconResolver;
import synce.SyncEConnection;

/**
 * The device of the Sync E screen: a Sync E over Bluetooth (device.DeviceManager; the device list
 * opens the screen with TENTACLE_USB_SELECTED 1) or a Tentacle on USB (core.UsbSyncManager; the
 * list's USB button passes 0). What the screen shows comes from the launch intent first, then from
 * the device: its replies (settings, name, icon, user bits, firmware) and, over Bluetooth, its
 * advertisement (timecode, battery, green mode), over USB its polled state. The user's changes
 * are sent to the device, whose answer updates the screen. Dialogs are one-off events.
 */
public class SyncEViewModel extends DeviceViewModel implements DeviceManager.Listener, ScreenNavigator, ScreenRouter {
    /**
     * Every extra key is this prefix plus a name, both when reading the launch intent and when
     * building the sync request.
     */
    private static final String EXTRA = "com.garvaren.android.setup.";
    /** The newest firmware this app knows of (update prompt). */
    private static final String LATEST_FIRMWARE = "03.10";
    /** Firmware before this (01.00, 02.00) is too old for USB and applies auto mic only after a restart. */
    private static final String OLD_FIRMWARE_BELOW = "03.00";
    /** Longest device name in UTF-8 bytes. */
    private static final int NAME_BYTES = 16;
    /**
     * refresh re-posts itself at this interval, four times a second, from start until stop.
     */
    private static final long REFRESH_MS = 250;

    /**
     * Carries the formatted timecode from showTimecode, not a status phrase.
     */
    public final MutableLiveData<String> statusText = new MutableLiveData<>();
    public final MutableLiveData<String> deviceName = new MutableLiveData<>();
    public final MutableLiveData<Number> deviceIconType = new MutableLiveData<>();
    public final MutableLiveData<BatteryInfo> batteryData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isSyncActive = new MutableLiveData<>();
    /**
     * The same LiveData object as deviceState, so connectionState() and connected follow one
     * value.
     */
    private final MutableLiveData<Integer> connectionState = deviceState;
    private final MutableLiveData<Integer> deviceType = new MutableLiveData<>();
    public final MutableLiveData<FrameRate> framerate = new MutableLiveData<>();
    public final MutableLiveData<Number> autoPowerOff = new MutableLiveData<>();
    public final MutableLiveData<Boolean> autoMic = new MutableLiveData<>();
    public final MutableLiveData<Integer> outputLevel = new MutableLiveData<>();
    public final MutableLiveData<UserBits> userBits = new MutableLiveData<>();
    public final MutableLiveData<String> deviceTitle = new MutableLiveData<>();
    public final MutableLiveData<String> deviceAddress = new MutableLiveData<>();
    public final SingleLiveEvent<ErrorMessage> bleError = new SingleLiveEvent<>();
    public final SingleLiveEvent<Boolean> firmwareTooOld = new SingleLiveEvent<>();
    public final SingleLiveEvent<Intent> finishResult = new SingleLiveEvent<>();
    public final SingleLiveEvent<Boolean> autoMicRestartRequired = new SingleLiveEvent<>();
    public final SingleLiveEvent<Boolean> timecodeWarning = new SingleLiveEvent<>();
    public final SingleLiveEvent<FirmwareInfo> firmwareUpdate = new SingleLiveEvent<>();
    public final SingleLiveEvent<Integer> connectionError = new SingleLiveEvent<>();

    // What V3's Sync E screen (ui.device.syncE.SyncEActivity) shows besides.
    public final LiveData<Boolean> connected = Transformations.map(deviceState, state -> state == 3);
    public final MutableLiveData<SyncEIconResolver> statusIcon = new MutableLiveData<>();
    /** How V3's screen reaches the device; V2's hands over its launch intent instead. */
    public SyncEConnection connection;

    /**
     * Bound to the main looper, so refresh runs on the main thread, where LiveData.setValue may be
     * called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::refresh;
    /**
     * Null until handleIntent; start does nothing without it.
     */
    private Intent intent;
    private boolean usb;
    private DeviceManager manager;
    /**
     * The open link, set between start and stop; manager is set only when that link is Bluetooth.
     */
    private SyncECommands device;
    /**
     * Null until the device reports its firmware; while it is null, setAutoMic treats the firmware
     * as new.
     */
    private String firmware;
    /**
     * Comes from the session reply or a flags reply; setUserBits keeps only its top bit.
     */
    private byte userBitsFlags;

    public SyncEViewModel(Application application) {
        super(application);
    }

    public LiveData<String> statusText() {
        return statusText;
    }

    public LiveData<String> deviceName() {
        return deviceName;
    }

    public LiveData<Number> deviceIconType() {
        return deviceIconType;
    }

    public LiveData<BatteryInfo> batteryData() {
        return batteryData;
    }

    public LiveData<Boolean> isSyncActive() {
        return isSyncActive;
    }

    public LiveData<Integer> connectionState() {
        return connectionState;
    }

    /** 0 a Tentacle on USB, else the advertised product id (1 Sync E). */
    public LiveData<Integer> deviceType() {
        return deviceType;
    }

    public LiveData<FrameRate> framerate() {
        return framerate;
    }

    /** Auto power off after 2, 4, 8 or 12 hours. */
    public LiveData<Number> autoPowerOff() {
        return autoPowerOff;
    }

    /** Auto mic level. */
    public LiveData<Boolean> autoMic() {
        return autoMic;
    }

    /** The output volume, 1 (mic) to 255 (line). */
    public LiveData<Integer> outputLevel() {
        return outputLevel;
    }

    /** The user bits the device sends. */
    public LiveData<UserBits> userBits() {
        return userBits;
    }

    public LiveData<ErrorMessage> bleError() {
        return bleError;
    }

    public LiveData<Boolean> firmwareTooOld() {
        return firmwareTooOld;
    }

    public LiveData<String> deviceTitle() {
        return deviceTitle;
    }

    /** The wireless master sync request the device list carries out. */
    public LiveData<Intent> finishResult() {
        return finishResult;
    }

    public LiveData<Boolean> autoMicRestartRequired() {
        return autoMicRestartRequired;
    }

    public LiveData<Boolean> timecodeWarning() {
        return timecodeWarning;
    }

    public LiveData<FirmwareInfo> firmwareUpdate() {
        return firmwareUpdate;
    }

    public LiveData<Integer> connectionError() {
        return connectionError;
    }

    public LiveData<String> deviceAddress() {
        return deviceAddress;
    }

    /** A debuggable build of the app (V3's Track E screen offers its debug features then). */
    public static boolean isDebugMode() {
        return (App.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Takes the device and what the list knew of it from the launch intent. */
    public void handleIntent(Intent intent) {
        this.intent = intent;
        // Only 0 means USB: a missing extra gives -1, which counts as Bluetooth, as 1 does.
        usb = intent.getIntExtra(EXTRA + "TENTACLE_USB_SELECTED", -1) == 0;
        // Over USB the type is 0 whatever TENTACLE_DEVICE_TYPE says; over Bluetooth a missing type
        // gives -1.
        deviceType.setValue(usb ? 0 : intent.getIntExtra(EXTRA + "TENTACLE_DEVICE_TYPE", -1));
        deviceTitle.setValue(getApplication().getString(usb ? R.string.device_list_activity_usb_tentacle_list_title : R.string.sync_e_activity_title));
        deviceAddress.setValue(intent.getStringExtra(EXTRA + "TENTACLE_DEVICE_ADDRESS"));
        // Absent extras, shown by null or -1, leave the earlier value in place rather than
        // clearing it.
        if (intent.getStringExtra(EXTRA + "TENTACLE_DEVICE_NAME") != null) {
            deviceName.setValue(intent.getStringExtra(EXTRA + "TENTACLE_DEVICE_NAME"));
        }
        short icon = intent.getShortExtra(EXTRA + "TENTACLE_DEVICE_ICON", (short) -1);
        if (icon != -1) {
            // The short is cut to a byte, so 200 arrives as -56.
            deviceIconType.setValue((byte) icon);
        }
        short battery = intent.getShortExtra(EXTRA + "TENTACLE_BATTERY_LEVEL", (short) -1);
        if (battery != -1) {
            batteryData.setValue(new BatteryInfo(battery, intent.getBooleanExtra(EXTRA + "TENTACLE_CHARGING", false)));
        }
        // Always set, and false when the extra is missing.
        isSyncActive.setValue(intent.getBooleanExtra(EXTRA + "TENTACLE_DEVICE_MODE", false));
        int rate = intent.getIntExtra(EXTRA + "TENTACLE_FRAMERATE_RATE", -1);
        if (rate != -1) {
            // The NTSC and drop flags default to false, so a rate of 25 given alone means plain
            // 25.
            framerate.setValue(new FrameRate(rate, intent.getBooleanExtra(EXTRA + "TENTACLE_FRAMERATE_NTSC", false),
                    intent.getBooleanExtra(EXTRA + "TENTACLE_FRAMERATE_DROP", false)));
        }
    }

    /** Connects to the device. */
    public void start() {
        // Without a launch intent, connection attaches instead, and the method returns at the next
        // check.
        if (intent == null && connection != null) {
            connection.attach();
        }
        // The device check keeps a repeated start from opening a second link or a second refresh
        // loop.
        if (intent == null || device != null) {
            return;
        }
        if (usb) {
            UsbSyncManager link = UsbSyncManager.getInstance();
            device = link;
            link.connect(getApplication(), this);
        } else {
            manager = new DeviceManager(intent, this);
            device = manager;
        }
        // The first refresh runs as soon as the main thread is free, and then every REFRESH_MS.
        handler.post(refresh);
    }

    /** Disconnects from the device. */
    public void stop() {
        // null removes every pending callback, which ends the refresh loop.
        handler.removeCallbacksAndMessages(null);
        SyncECommands connected = device;
        // Fields are cleared before disconnect, so callbacks that the disconnect triggers find
        // device null; for example, a state of 3 no longer reads the settings.
        device = null;
        manager = null;
        if (connected != null) {
            connected.disconnect();
        }
    }

    /** Keeps the device's name and icon in the list of paired devices. */
    public void pause() {
        // Nothing is stored until both address and name are known. A missing icon is stored as 0,
        // along with the current time in milliseconds.
        if (deviceAddress.getValue() != null && deviceName.getValue() != null) {
            Number icon = deviceIconType.getValue();
            DeviceDatabase.getInstance().updateDevice(deviceAddress.getValue(), System.currentTimeMillis(), deviceName.getValue(),
                    icon == null ? 0 : icon.intValue());
        }
    }

    /** The screen is left: the device is let go at once. */
    public void release() {
        stop();
    }

    @Override
    protected void onCleared() {
        release();
    }

    /** Timecode, battery and green mode: over Bluetooth as the device advertises them, over USB asked for. */
    private void refresh() {
        if (usb && device != null) {
            ((UsbSyncManager) device).poll();
        }
        // Over USB heard stays null and the advertisement block is skipped; over Bluetooth the
        // device is looked up by its address.
        TentacleDevice heard = usb ? null : DeviceDatabase.getDevice(deviceAddress.getValue());
        TentacleAdvertisement advertisement = heard == null ? null : heard.getAdvertisement();
        // A missing advertisement, or a device that has disappeared, leaves the last shown values
        // in place.
        if (advertisement != null && !DeviceUtils.hasDisappeared(heard)) {
            TentacleTimecode timecode = heard.getTimecode();
            showTimecode(timecode.getHour(), timecode.getMinute(), timecode.getSecond(), timecode.getFrame());
            batteryData.setValue(new BatteryInfo(advertisement.getBattery(), advertisement.isCharging()));
            isSyncActive.setValue(advertisement.isGreenMode());
        }
        // Re-posted on every pass, so the loop ends only when stop removes it.
        handler.postDelayed(refresh, REFRESH_MS);
    }

    private void showTimecode(int h, int m, int s, int f) {
        boolean drop = framerate.getValue() != null && framerate.getValue().isDropFrame();
        // Drop frame changes only the last separator: 1, 2, 3, 4 gives 01:02:03;04 with drop frame
        // and 01:02:03:04 without; Locale.ENGLISH keeps the digits ASCII.
        statusText.setValue(String.format(Locale.ENGLISH, "%02d:%02d:%02d%s%02d", h, m, s, drop ? ";" : ":", f));
    }

    @Override
    public void onConnectionStateChanged(int state) {
        connectionState.setValue(state);
        // The settings are read whenever the link reaches state 3, including every later return to
        // 3.
        if (state == 3 && device != null) {
            device.readSettings();
        }
    }

    @Override
    public void onConnectionError(int status) {
        connectionError.setValue(status);
    }

    @Override
    public void onBatteryInfoRead(BatteryInfo batteryInfo) {
        batteryData.setValue(batteryInfo);
    }

    @Override
    public void onDeviceModeRead(boolean running) {
        isSyncActive.setValue(running);
    }

    /** The device's replies (see DeviceManager for the bytes). */
    @Override
    public void onRawDataRead(byte command, byte[] payload) {
        switch (command) {
            case DeviceManager.REFUSED:
                // payload[0] names the refused command and is read as unsigned, so 0xFF shows as
                // 255.
                bleError.setValue(new ErrorMessage(payload[0] & 0xFF,
                        getApplication().getString(R.string.sync_e_activity_command_refused, payload[0] & 0xFF)));
                break;
            case DeviceManager.VERIFY_SESSION:
                // not verified: the device no longer knows this phone
                if (payload.length == 0 || payload[0] != 0) {
                    // A failed or empty session reply is shown as a refusal of VERIFY_SESSION
                    // itself, through the REFUSED case above.
                    onRawDataRead(DeviceManager.REFUSED, new byte[]{DeviceManager.VERIFY_SESSION});
                } else if (payload.length >= 5) {
                    // A verified reply of five or more bytes carries the settings: 0, 4, 0xFF, 1,
                    // flags gives auto power off 4, output level 255 and auto mic on. A shorter
                    // verified reply changes nothing.
                    autoPowerOff.setValue(payload[1]);
                    outputLevel.setValue(payload[2] & 0xFF);
                    autoMic.setValue(payload[3] == 1);
                    userBitsFlags = payload[4];
                }
                break;
            case DeviceManager.SET_TIMECODE:
                // The four bytes are hour, minute, second and frame, formatted like the advertised
                // timecode.
                showTimecode(payload[0], payload[1], payload[2], payload[3]);
                break;
            case DeviceManager.AUTO_POWER_OFF:
                autoPowerOff.setValue(payload[0]);
                break;
            case DeviceManager.OUTPUT_VOLUME:
                outputLevel.setValue(payload[0] & 0xFF);
                break;
            case DeviceManager.AUTO_MIC:
                autoMic.setValue(payload[0] == 1);
                break;
            case DeviceManager.USERBITS_FLAGS:
                userBitsFlags = payload[0];
                break;
            case DeviceManager.ACTIVE_USERBITS:
                userBits.setValue(new UserBits(payload));
                break;
            case DeviceManager.FRAMERATE:
                // Byte 0 is the rate code; bytes 1 and 2 are the NTSC and drop flags, true only
                // when exactly 1.
                framerate.setValue(new FrameRate(payload[0], payload[1] == 1, payload[2] == 1));
                break;
            case DeviceManager.DEVICE_ICON:
                deviceIconType.setValue(payload[0]);
                break;
            case DeviceManager.FIRMWARE:
                onFirmwareRead(new String(payload, StandardCharsets.UTF_8));
                break;
            case DeviceManager.DEVICE_NAME:
                deviceName.setValue(new String(payload, StandardCharsets.UTF_8));
                break;
            // Other commands are ignored; each case above reads fixed payload positions and
            // expects them to be present.
            default:
                break;
        }
    }

    private void onFirmwareRead(String version) {
        firmware = version;
        // Versions compare as zero-padded strings, so 02.00 sorts below 03.00 because its first
        // differing character is lower. Only a USB link reports too-old firmware.
        if (usb && version.compareTo(OLD_FIRMWARE_BELOW) < 0) {
            firmwareTooOld.setValue(true);
        }
        FirmwareInfo info = new FirmwareInfo(version, LATEST_FIRMWARE);
        // FirmwareInfo.isPromptDue decides whether to prompt; the prompt carries the reported
        // version and the newest one.
        if (info.isPromptDue()) {
            firmwareUpdate.setValue(info);
        }
    }

    /** Auto power off after 2, 4, 8 or 12 hours. */
    public void setAutoPowerOff(byte hours) {
        // Like every write here, dropped when no link is open.
        if (device != null) {
            device.writeAutoPowerOff(hours);
        }
    }

    /** Code 24, 25 or 30 with the NTSC and drop-frame flags (23.98 is 24 NTSC, 29.97 DF 30 NTSC drop). */
    public void changeFramerate(byte code, boolean ntsc, boolean dropFrame) {
        if (device != null) {
            device.writeFrameRate(new FrameRate(code, ntsc, dropFrame));
        }
    }

    /** Auto mic level on or off; firmware before 03.00 asks for a restart first. */
    public void setAutoMic(boolean enabled) {
        // Unknown firmware goes straight through; firmware below 03.00 only posts the requested
        // state as an event and writes nothing.
        if (firmware != null && firmware.compareTo(OLD_FIRMWARE_BELOW) < 0) {
            autoMicRestartRequired.setValue(enabled);
        } else {
            confirmAutoMicRestart(enabled);
        }
    }

    /** Switching auto mic on sets the line level first. */
    public void confirmAutoMicRestart(Boolean enabled) {
        if (device != null) {
            // Volume 0xFF is written before auto mic is switched on, while switching off writes
            // auto mic alone; enabled must not be null, since it is unboxed here.
            if (enabled) {
                device.writeOutputVolume((byte) 0xFF);
            }
            device.writeAutoMic(enabled);
        }
    }

    /** 1 mic; 255, or -1 as the screen's line button passes it, line. */
    public void setOutputLevel(int level) {
        if (device != null) {
            // Only the low eight bits are sent: -1 and 255 both become 0xFF, and 256 becomes 0.
            device.writeOutputVolume((byte) (level & 0xFF));
        }
    }

    /**
     * The name as the device can take it: no line breaks or other control characters, at most 16
     * bytes of UTF-8, cut at whole characters.
     */
    public String sanitizeDeviceName(String name) {
        // \p{Cntrl} without the Unicode flag removes the characters 0 to 31 and 127.
        String clean = name.replaceAll("\\p{Cntrl}", "");
        // The last code point is dropped until the UTF-8 form fits, so surrogate pairs are never
        // split: ten two-byte characters (20 bytes) lose two and keep 16 bytes.
        while (clean.getBytes(StandardCharsets.UTF_8).length > NAME_BYTES) {
            clean = clean.substring(0, clean.offsetByCodePoints(clean.length(), -1));
        }
        return clean;
    }

    /** An empty name is not sent. */
    public void renameDevice(String name) {
        String clean = sanitizeDeviceName(name);
        // A name that cleans to nothing, such as a lone line break, is not sent.
        if (device != null && !clean.isEmpty()) {
            device.writeDeviceName(clean);
        }
    }

    /** Bluetooth only: a USB Tentacle has no icon. */
    public void selectDeviceIcon(byte icon) {
        // manager is null over USB, so the call does nothing there.
        if (manager != null) {
            manager.writeDeviceIcon(icon);
        }
    }

    /** h, m, s, f from the custom timecode dialog; with setRtcTime the device's clock takes that time of today too. */
    public void setTimecode(byte[] timecode, boolean setRtcTime) {
        if (device != null) {
            device.writeTimecode(timecode);
            if (setRtcTime) {
                LocalDateTime today = LocalDateTime.now();
                // The clock gets the timecode's hour, minute and second with the phone's day,
                // month and year, the year as an offset from 2000 in one byte; timecode therefore
                // needs at least three bytes.
                device.writeRtcTime(new byte[]{timecode[0], timecode[1], timecode[2], (byte) today.getDayOfMonth(),
                        (byte) today.getMonthValue(), (byte) (today.getYear() - 2000)});
            }
        }
    }

    /** The phone time is set only after the warning was accepted. */
    public void setPhoneTime() {
        timecodeWarning.setValue(true);
    }

    /** Timecode and clock take the phone's time at the next whole second. */
    public void acceptTimecodeWarning() {
        if (device != null) {
            device.writePhoneTime(handler, true);
        }
    }

    /** Eight hex digits (dots ignored) become the preset user bits, which the device then sends. */
    public void setUserBits(String digits) {
        String hex = digits.replace(".", "");
        if (device == null || !hex.matches("[0-9a-fA-F]{8}")) {
            return;
        }
        byte[] preset = new byte[9];
        for (int i = 0; i < 8; i++) {
            preset[8 - i] = (byte) Character.digit(hex.charAt(i), 16);
        }
        // & binds before |, so the device's top flag bit is kept and 0x10 is added: flags 0x85
        // give 0x90.
        device.writeUserBits((byte) (userBitsFlags & 0x80 | 0x10), preset);
    }

    /**
     * Back to the device list with a wireless master sync request: this device is the master at its
     * frame rate; mode 1 syncs only the devices in red mode, 0 all.
     */
    public void requestWirelessMasterSync(int mode) {
        FrameRate rate = framerate.getValue();
        Intent request = new Intent()
                .putExtra(EXTRA + "TENTACLE_DEVICE_ADDRESS", deviceAddress.getValue())
                .putExtra(EXTRA + "TENTACLE_WIRELESS_MASTER_SYNC_MODE_EXTRA", mode);
        // The frame rate extras go in only when a rate is known; the address is null if the launch
        // intent had none.
        if (rate != null) {
            request.putExtra(EXTRA + "TENTACLE_FRAMERATE_RATE", rate.getFps())
                    .putExtra(EXTRA + "TENTACLE_FRAMERATE_NTSC", rate.isNtsc())
                    .putExtra(EXTRA + "TENTACLE_FRAMERATE_DROP", rate.isDropFrame());
        }
        finishResult.setValue(request);
    }
}
