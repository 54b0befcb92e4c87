/*
 * Shows and edits the settings of one timecode device, reached either over a shared USB link (the
 * static UsbLink) or over BLE through SyncBleManager. Device data comes in two ways: BLE broadcast
 * intents, decoded by payload type in onBleConnectionUpdate, and public ByteBuffer callbacks whose
 * payload starts at offset 4. Both routes feed the same apply and highlight helpers, which update
 * the widgets and the values kept in SyncState. Buttons, switches and text watchers send changes
 * back over whichever link SyncState reports. The code sets state 1 for USB and 2 for BLE. The
 * flags updatingFromDevice and autoMicUpdating stop device-driven widget changes from being
 * written back. The lifecycle builds the views and listeners in onCreate and the USB receiver in
 * onStart; onResume registers the receivers and connects from the intent, and onPause drops BLE,
 * unregisters and closes USB.
 */
package com.belrilix.sync.setup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import timecode.sync.DeviceInfo;
import timecode.sync.FontLoader;
import timecode.sync.FrameRate;
import timecode.sync.HexUtil;
import timecode.sync.SyncState;
import timecode.sync.SyncTimer;
import timecode.sync.Timecode;
import app.keys.SyncBleManager;
import app.keys.DeviceModel;
import app.keys.KeyHolder;
import app.keys.TentacleDevice;
import app.usb.KeyVerifier;
import app.usb.UsbLink;
import app.usb.UsbSendTask;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.fragment.FirmwareInfoDialogFragment;
import com.belrilix.sync.setup.fragment.BluetoothTentaclesListFragment;
import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import com.belrilix.sync.setup.fragment.TimecodeDialogFragment;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements TimecodeDialogFragment.Host {
    /**
     * Static, so it outlives a single activity instance. ensureConnection creates it lazily, while
     * closeConnection and onBleConnected close it and set it to null. getConnection hands it out,
     * and every USB send in this class goes through it.
     */
    private static UsbLink connection;
    /**
     * Collects the firmware, hardware and serial strings that arrive over either link.
     * updateVersionText reads them. onCreate replaces it with a fresh DeviceInfo, so values from
     * an earlier screen are not shown.
     */
    private static DeviceInfo deviceInfo;
    /**
     * Hours, minutes and seconds in the first three bytes, plus a fourth byte that
     * incrementTimecode never touches. startSync replaces the whole array with the caller's array.
     */
    private static byte[] timecodeBuffer = new byte[4];
    /**
     * Chooses the path in advanceTimecode. When true, timecodeBuffer is stepped one second at a
     * time; when false, the phone clock is sent. startSync sets it and showSyncWarning clears it.
     */
    public static boolean incrementingTimecode;
    /**
     * Static and reassigned before each use, because withCalendarDate reads this field rather than
     * creating its own instance.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Cleared by startAuthentication before a challenge is sent, and set from KeyVerifier.verify
     * when onAuthResponse arrives.
     */
    public static boolean authenticated;
    /**
     * Static pool for the repeating USB polls. onCreate shuts down any earlier pool and creates a
     * new one with five threads. onConnected adds the polls only while the pool has never been
     * given a task.
     */
    private static ScheduledThreadPoolExecutor scheduler;
    private SyncBleManager bleManager;
    private Button frameRate2398Button;
    private Button frameRate2400Button;
    private Button frameRate2500Button;
    private Button frameRate2997Button;
    private Button frameRate2997DfButton;
    private Button frameRate3000Button;
    private Button twoHoursButton;
    private Button fourHoursButton;
    private Button eightHoursButton;
    private Button twelveHoursButton;
    private TextView voltageText;
    private TextView timecodeText;
    private TextView activeUserBitsText;
    private EditText presetUserBitsEditText;
    private ImageView deviceIcon;
    private SwitchCompat autoMicSwitch;
    private SwitchCompat userBitsPresetSwitch, userBitsRtcSwitch, userBitsExternalSwitch;
    /**
     * Set just before the code changes the user bits widgets itself. The next user bits switch
     * listener or preset text watcher to fire clears it and sends nothing. One flag serves all
     * four listeners, so whichever of them fires first consumes it.
     */
    private boolean updatingFromDevice;
    /**
     * Same guard for autoMicSwitch. The switch listener resets it to false at the end of every
     * call, whether or not it sent anything.
     */
    private boolean autoMicUpdating = false;
    /**
     * True after a running flag of 1 and false after 0. While it is true, a frame rate change over
     * BLE must first be confirmed in a dialog.
     */
    private boolean timecodeGenerating = false;
    private Button outputVolumeLineButton, outputVolumeMicButton;
    private Button mmddyyButton;
    private Button mmddyyyyButton;
    private Button ddmmyyButton;
    private Button ddmmyyyyButton;
    private Button removeDeviceButton;
    private EditText deviceNameEditText;
    private ProgressBar batteryProgressBar;
    /**
     * The BLE address taken from the launching intent. onDeviceDisconnected reacts only to
     * broadcasts for this address or for an empty one.
     */
    private String deviceAddress = "";
    /**
     * The BLE payload type whose arrival should also drop the link, or -1 for none. The only code
     * here that sets it is the old-firmware auto mic confirmation, which uses 41.
     */
    private int pendingCommand = -1;
    private BroadcastReceiver usbReceiver;
    private IntentFilter usbDetachedFilter;
    private IntentFilter usbAttachedFilter;
    private TextView versionText;
    private BroadcastReceiver usbConnectionReceiver;
    private IntentFilter usbConnectionFilter;
    private BroadcastReceiver bleReceiver;
    private IntentFilter bleConnectionFilter;
    private Button wirelessMasterSyncButton;

    /**
     * Judges orientation only by display rotation: 0 or 180 degrees counts as portrait, and 90 or
     * 270 does not.
     */
    private boolean isPortraitOrientation() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    public void onUserBitsUpdate(ByteBuffer buffer) {
        if (buffer.limit() >= 14) {
            // output userbits byte array
            String userBitsRepresentation = String.format("%x%x.%x%x.%x%x.%x%x", (buffer.get(13) & 0x0f), (buffer.get(12) & 0x0f), (buffer.get(11) & 0x0f), (buffer.get(10) & 0x0f), (buffer.get(9) & 0x0f), (buffer.get(8) & 0x0f), (buffer.get(7) & 0x0f), (buffer.get(6) & 0x0f));
            activeUserBitsText.setText(userBitsRepresentation);
        }

        // preset user bits
        updatingFromDevice = true;
        if (buffer.limit() >= 24) {
            String userBitsRepresentation = String.format("%x%x.%x%x.%x%x.%x%x", (buffer.get(23) & 0x0f), (buffer.get(22) & 0x0f), (buffer.get(21) & 0x0f), (buffer.get(20) & 0x0f), (buffer.get(19) & 0x0f), (buffer.get(18) & 0x0f), (buffer.get(17) & 0x0f), (buffer.get(16) & 0x0f));
            presetUserBitsEditText.setText(userBitsRepresentation);
        }

        // check if user bits are received from external source
        if ((byte) 0x80 == (buffer.get(4) & (byte) 0x80)) {
            if (!userBitsExternalSwitch.isChecked()) {
                updatingFromDevice = true;
                userBitsExternalSwitch.setChecked(true);
            }
        }

        // check preset vs rtc
        if (0x10 == (buffer.get(4) & (byte) 0x10)) {
            enablePresetUserBits();
        } else if (0x20 == (buffer.get(4) & (byte) 0x20)) {
            applyUserBitsPreset(buffer.get(4));
        }
    }

    /**
     * Puts the screen into preset mode: the preset field becomes editable in black and the four
     * date format buttons are disabled. The switch is checked under updatingFromDevice so that its
     * listener sends nothing back.
     */
    private void enablePresetUserBits() {
        // enable entry for preset user bits
        presetUserBitsEditText.setTextColor(Color.BLACK);
        presetUserBitsEditText.setFocusableInTouchMode(true);
        // disable user bits rtc mode
        mmddyyButton.setEnabled(false);
        mmddyyyyButton.setEnabled(false);
        ddmmyyButton.setEnabled(false);
        ddmmyyyyButton.setEnabled(false);
        // trigger preset switch if we are not in preset mode yet
        if (!userBitsPresetSwitch.isChecked()) {
            updatingFromDevice = true;
            userBitsPresetSwitch.setChecked(true);
        }
    }

    /**
     * Builds the user bits configuration byte from the three switches: bit 7 for external, bit 4
     * for preset, or otherwise bit 5 for RTC plus the stored date format mode added into the low
     * bits. For example, external on, RTC on and mode 3 gives 0x80 | 0x20 + 3 = 0xA3. With neither
     * preset nor RTC checked, only bit 7 can be set.
     */
    private byte buildUserBitsByte() {
        byte param = 0x00;

        if (userBitsExternalSwitch.isChecked()) {
            param |= 1 << 7;
        }

        if (userBitsPresetSwitch.isChecked()) {
            param |= 1 << 4;
        } else if (userBitsRtcSwitch.isChecked()) {
            param |= 1 << 5;
            param += SyncState.getMode();
        }

        return param;
    }

    /**
     * Handles every BLE broadcast. The first switch covers connection events, which need no
     * payload. The second switch decodes a payload by its type byte and sends it to the matching
     * apply or display helper. Afterwards, a payload whose type matches pendingCommand also drops
     * the link.
     */
    private void onBleConnectionUpdate(Intent intent) {
        byte type = intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE", (byte) 0x00);
        byte[] payload = intent.getByteArrayExtra("com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD");
        byte payloadLength = intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD_LENGTH", (byte) 0x00);

        switch (type) {
            case SyncBleManager.CONNECTED:
                onBleConnected();
                break;

            case SyncBleManager.DISCONNECTED:
                onDeviceDisconnected(intent);
                break;

            case SyncBleManager.ENABLED_NOTIFICATION:
                verifyConnection();
                break;

            default:
                break;
        }

        // Connection events usually come without a payload, so they stop here. A payload of an
        // unlisted type is ignored.
        if (payload != null) {
            switch (type) {
                case SyncBleManager.TIMECODE_PAYLOAD:
                    displayTimecodeBytes(payload);
                    break;

                case 34:
                    applyTimecodeRunningPayload(payload);
                    break;

                case 35:
                    applyFrameRatePayload(payload);
                    break;

                case 37:
                    applyAutoPowerOffTime(payload[0]);
                    break;

                case 39:
                    onVolumeSourcePayload(payload);
                    break;

                case 41:
                    applyAutoMicPayload(payload);
                    break;

                case SyncBleManager.BATTERY_LEVEL:
                    setBatteryLevel(payload[0]);
                    break;

                case 45:
                    applyUserBitsStatusPayload(payload);
                    break;

                case 47:
                    displayActiveUserBits(payload);
                    break;

                case 48:
                    displayPresetUserBits(payload);
                    break;

                case SyncBleManager.FIRMWARE_REVISION:
                    applyFirmwareVersion(payload);
                    break;

                case SyncBleManager.HARDWARE_REVISION:
                    applyHardwareVersion(payload);
                    break;

                case SyncBleManager.SERIAL_NUMBER:
                    applySerialNumber(payload);
                    break;

                case 55:
                    applyStatePayload(payload);
                    break;

                case 56:
                    showRemovedDialog(payload);
                    break;

                case 57:
                    setIconFromType(payload[0]);
                    break;

                case 58:
                    showDeviceName(payload, payloadLength);
                    break;

                case 64:
                    // Marks the current device in the shared list as locked, hovered, selected and
                    // in sync, shows a toast, and then drops the BLE link.
                    TentacleDevice device = BluetoothTentaclesListFragment.getTentacle(this.bleManager.getDeviceAddress());
                    device.setLocked(true);
                    device.setHovered(true);
                    device.setSelected(true);
                    device.setInSync(true);

                    Toast toastMessageWirelessMasterSync = Toast.makeText(this, "Preparing Wireless Master Sync...", Toast.LENGTH_SHORT);
                    toastMessageWirelessMasterSync.setGravity(Gravity.CENTER, 0, 0);
                    toastMessageWirelessMasterSync.show();

                    this.bleManager.disconnect();
                    break;

                default:
                    break;
            }

            // cleanup
            if (type == pendingCommand) {
                bleManager.disconnect();
                pendingCommand = -1;
            }
        }
    }

    /**
     * A BLE connection sets state 2 and closes any USB link, so the senders, which check BLE
     * first, do not also have a USB link open.
     */
    private void onBleConnected() {
        SyncState.setState((byte) 2);
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * The payload bytes are decoded with the platform default charset.
     */
    private void applyFirmwareVersion(byte[] payload) {
        deviceInfo.setFirmwareRevision(new String(payload));
        updateVersionText();
    }

    private void applySerialNumber(byte[] payload) {
        deviceInfo.setSerialNumber(new String(payload));
        updateVersionText();
    }

    /**
     * Acts only when the first payload byte is 81. Confirming forgets the stored address and drops
     * the link. The button colour is set after show() because AlertDialog creates its buttons only
     * then, and getButton returns null before that.
     */
    private void showRemovedDialog(byte[] payload) {
        if (payload[0] == 81) {
            // show removed device alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Removed");
            builder.setMessage("The Syncbox you are using has been removed.\n\nPlease re-add this Syncbox.");
            builder.setPositiveButton("Ok", (dialog, which) -> {
                bleManager.forgetDevice(bleManager.getDeviceAddress());
                MainActivity.this.bleManager.disconnect();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {

                positiveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));

            }
        }
    }

    private void applyHardwareVersion(byte[] payload) {
        deviceInfo.setHardwareRevision(new String(payload));

        updateVersionText();
    }

    /**
     * Maps the intent's boolean to the 1 or 0 flag that applyTimecodeRunning understands.
     */
    private void setTimecodeRunningFlag(boolean timecodeRunning) {
        applyTimecodeRunning(timecodeRunning ? (byte) 0x01 : (byte) 0x00);
    }

    /**
     * A broadcast without an address is ignored, and an empty address counts as a match. State 0
     * is restored only when the link was BLE. After the disconnected UI is shown, Activity's own
     * back handling closes the screen.
     */
    private void onDeviceDisconnected(Intent intent) {
        String address = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");

        if (address != null && (address.isEmpty() || address.equals(deviceAddress))) {
            // are we connected over BLE when disconnecting?
            if (SyncState.isBleConnected()) {
                SyncState.setState((byte) 0);
            }

            Toast toast = Toast.makeText(getApplicationContext(), "Disconnected from " + deviceNameEditText.getText(), Toast.LENGTH_SHORT);
            toast.show();

            setDisconnectedUi();

            super.onBackPressed();
        }
    }

    /**
     * Called once the BLE layer reports that notifications are enabled.
     */
    private void verifyConnection() {
        bleManager.writeVerifyConnection();
    }

    /**
     * Both filters are served by usbReceiver. They are rebuilt in each onStart, before onResume
     * registers them.
     */
    private void initUsbFilters() {
        usbDetachedFilter = new IntentFilter();
        usbDetachedFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        usbAttachedFilter = new IntentFilter();
        usbAttachedFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
    }

    /**
     * Relies on the receivers and filters from onCreate and onStart already existing. usbReceiver
     * is registered once per filter. The system USB broadcasts need an exported receiver, while
     * the app's own connection broadcasts are registered as not exported.
     */
    private void registerReceivers() {
        ContextCompat.registerReceiver(this, usbReceiver, usbDetachedFilter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, usbReceiver, usbAttachedFilter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, bleReceiver, bleConnectionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, usbConnectionReceiver, usbConnectionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A single unregisterReceiver call removes every filter registered for that receiver, so
     * usbReceiver needs only one call even though it was registered twice.
     */
    private void unregisterReceivers() {
        unregisterReceiver(usbReceiver);
        unregisterReceiver(bleReceiver);
        unregisterReceiver(usbConnectionReceiver);
    }

    /**
     * On detach, the USB link is closed, and only a USB session falls back to the disconnected
     * state. On attach, a new link is opened, the state is set to USB and the device is queried.
     */
    private void initUsbReceiver() {
        usbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                        closeConnection();

                        // Only a USB session falls back to no link. A BLE session is left
                        // alone.
                        if (SyncState.isUsbConnected()) {
                            // if we are connected over USB go back to no link
                            setDisconnectedUi();
                            SyncState.setState((byte) 0);
                        }
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        // ensureConnection only creates a link when the field is null, so closing
                        // first forces a brand-new UsbLink for the attached device.
                        closeConnection();
                        ensureConnection();
                        // The state is set to 1 before onConnected, which also sets it. The send
                        // helpers route over USB in that state.
                        SyncState.setState((byte) 1);
                        onConnected();
                    }
                }
            }
        };
    }

    /**
     * The app's USB connection broadcast simply runs onConnected, which does nothing unless a link
     * exists.
     */
    private void initUsbConnectionReceiver() {
        usbConnectionFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_USB_CONNECTION_UPDATE_ACTION");
        usbConnectionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onConnected();
            }
        };
    }

    /**
     * Sends each BLE broadcast to onBleConnectionUpdate on the main thread.
     */
    private void initBleReceiver() {
        bleConnectionFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION");
        bleReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onBleConnectionUpdate(intent);
            }
        };
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Every USB sender calls this before connection.send, so the field is non-null at the send.
     */
    private void ensureConnection() {
        if (connection == null) {
            connection = new UsbLink(this);
        }
    }

    /**
     * Greys and disables the connection-dependent controls and sets the battery level to 0. Of the
     * date format buttons, only the one matching the stored mode is drawn inactive: 1 is DDMMYY, 2
     * is MMDDYY, 3 is DDMMYYYY and 4 is MMDDYYYY. The AP-time and date format buttons keep their
     * enabled state.
     */
    private void setDisconnectedUi() {
        timecodeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.common_google_signin_btn_text_light_default));
        deviceNameEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.common_google_signin_btn_text_light_default));

        highlightFrameRate(R.color.shadeOfGrey6);
        highlightApTime(R.color.shadeOfGrey6);

        batteryProgressBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress_inactive));

        deviceNameEditText.setEnabled(false);
        outputVolumeMicButton.setEnabled(false);
        outputVolumeLineButton.setEnabled(false);
        setVolumeButtonColors(false);
        autoMicSwitch.setEnabled(false);
        userBitsRtcSwitch.setEnabled(false);
        userBitsPresetSwitch.setEnabled(false);
        userBitsExternalSwitch.setEnabled(false);
        frameRate2398Button.setEnabled(false);
        frameRate2400Button.setEnabled(false);
        frameRate2500Button.setEnabled(false);
        frameRate2997Button.setEnabled(false);
        frameRate2997DfButton.setEnabled(false);
        frameRate3000Button.setEnabled(false);
        // setBatteryLevel picks its drawable from the SyncState at the moment it runs, not from
        // the inactive drawable set just above.
        setBatteryLevel(0);
        activeUserBitsText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.common_google_signin_btn_text_light_default));

        switch (SyncState.getMode()) {
            case 1:
                ddmmyyButton.setBackgroundResource(R.drawable.inactive_rtc_date_format_button);
                break;
            case 3:
                ddmmyyyyButton.setBackgroundResource(R.drawable.inactive_rtc_date_format_button);
                break;
            case 2:
                mmddyyButton.setBackgroundResource(R.drawable.inactive_rtc_date_format_button);
                break;
            case 4:
                mmddyyyyButton.setBackgroundResource(R.drawable.inactive_rtc_date_format_button);
                break;
            default:
                break;
        }
    }

    /**
     * Enables the controls and marks the name, user bits and frame rate in orange. The manual
     * volume buttons are enabled only while auto mic is off, matching applyAutoMic. The AP-time
     * buttons are highlighted later, by applyAutoPowerOffTime.
     */
    private void setConnectedUi() {
        deviceNameEditText.setEnabled(true);
        deviceNameEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));
        activeUserBitsText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));

        if (!autoMicSwitch.isChecked()) {
            outputVolumeMicButton.setEnabled(true);
            outputVolumeLineButton.setEnabled(true);
        }

        autoMicSwitch.setEnabled(true);
        userBitsRtcSwitch.setEnabled(true);
        userBitsPresetSwitch.setEnabled(true);
        userBitsExternalSwitch.setEnabled(true);
        frameRate2398Button.setEnabled(true);
        frameRate2400Button.setEnabled(true);
        frameRate2500Button.setEnabled(true);
        frameRate2997Button.setEnabled(true);
        frameRate2997DfButton.setEnabled(true);
        frameRate3000Button.setEnabled(true);

        highlightFrameRate(R.color.tentacleOrange);
    }

    /**
     * Static access to the shared USB link for other classes. It is null whenever no USB link is
     * open.
     */
    public static UsbLink getConnection() {
        return connection;
    }

    /**
     * Runs in every onResume, so returning to this screen reconnects from the same launching
     * intent. The BLE path needs both a model and an address. Missing values default to 25 fps,
     * not NTSC, not drop frame and protocol 0. The USB path is chosen by its own flag and can run
     * in the same call.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        // check for device attached
        if (intent != null) {
            String deviceName = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME");
            deviceAddress = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");
            DeviceModel deviceModel = (DeviceModel) intent.getSerializableExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ICON");

            int batteryLevel = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_BATTERY_LEVEL", 0);
            boolean timecodeRunning = intent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_MODE", false);
            int frameRateRate = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_RATE", 25);
            boolean frameRateNTSC = intent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_NTSC", false);
            boolean frameRateDropFrame = intent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_DROP", false);
            int protocolVersion = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", 0);

            if (deviceModel != null && deviceAddress != null) {
                // set name/icon/battery from overview
                deviceIcon.setImageResource(TentacleDevice.modelIcon(deviceModel));
                deviceNameEditText.setText(deviceName);
                setBatteryLevel(batteryLevel);

                setTimecodeRunningFlag(timecodeRunning);
                applyFrameRateSettings(new FrameRate(frameRateRate, frameRateNTSC, frameRateDropFrame));

                // The state is set to 2 after the connection starts. BLE writes elsewhere are only
                // made while isBleConnected().
                bleManager.connectToDevice(deviceAddress, getApplicationContext(), true);

                Toast toast = Toast.makeText(getApplicationContext(), "Connecting to " + deviceName, Toast.LENGTH_SHORT);
                toast.show();


                // Also asks for portrait orientation, and shows the master sync button only for a
                // protocol version above 0.
                showWirelessSyncButton(protocolVersion);

                SyncState.setState((byte) 2);
            }

            // check if usb connection requested
            if (intent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_USB_SELECTED", false)) {
                // do we have to close an existing connection
                closeConnection();

                ensureConnection();
                startAuthentication();
                applyPortraitLayout();
            }
        }
    }

    /**
     * Puts the cursor at the end. Setting the text also fires the name watcher, which sends the
     * name over the active link.
     */
    private void setDeviceNameText(String text) {
        deviceNameEditText.setText(String.format("%s", text));
        deviceNameEditText.setSelection(deviceNameEditText.getText().length());
    }

    /**
     * Stores the auto power off hours in SyncState, which highlightApTime then matches against 2,
     * 4, 8 or 12.
     */
    private void applyAutoPowerOffTime(byte offset) {
        SyncState.setOffset(offset);

        if (SyncState.isDisconnected()) {
            highlightApTime(R.color.shadeOfGrey6);
        } else {
            // update ap-time button
            highlightApTime(R.color.tentacleOrange);
        }
    }

    /**
     * The first payload byte is the volume source, passed on unchanged.
     */
    private void onVolumeSourcePayload(byte[] payload) {
        applyVolumeSource(payload[0]);
    }

    private void applyVolumeSource(byte state) {
        updateVolumeButtons(state);
    }

    /**
     * Changes the switch only when its state differs. The guard flag is set only in that case,
     * because an unchanged switch fires no listener that could clear it.
     */
    private void setAutoMicChecked(boolean value) {
        if (autoMicSwitch.isChecked() != value) {
            autoMicUpdating = true;
            autoMicSwitch.setChecked(value);
        }
    }

    private void applyAutoMicPayload(byte[] payload) {
        applyAutoMic(payload[0]);
    }

    /**
     * A state of exactly 1 means auto mic is on, which disables the manual line and mic buttons.
     * Any other value counts as off. The colours are active only for exactly 0, so for example a
     * state of 2 turns auto mic off and enables the buttons but leaves them in the dimmed colours.
     */
    private void applyAutoMic(byte state) {
        boolean automicOn = 1 == state;
        if (automicOn) {
            setAutoMicChecked(true);
            outputVolumeLineButton.setEnabled(false);
            outputVolumeMicButton.setEnabled(false);
        } else {
            setAutoMicChecked(false);
            outputVolumeLineButton.setEnabled(true);
            outputVolumeMicButton.setEnabled(true);
        }

        setVolumeButtonColors(state == 0);
    }

    /**
     * Applied on the USB path: in portrait it shows the short icon and hides the remove and master
     * sync buttons, neither of which has a meaning without BLE.
     */
    private void applyPortraitLayout() {
        if (isPortraitOrientation()) {
            this.deviceIcon.setImageResource(R.drawable.arme_kurz);
            this.removeDeviceButton.setVisibility(View.GONE);
            this.wirelessMasterSyncButton.setVisibility(View.GONE);
        }
    }

    /**
     * The visibility check reads the display's present rotation, which is taken right after the
     * portrait request. The master sync button appears only when the device reports a protocol
     * version above 0.
     */
    private void showWirelessSyncButton(int protocolVersion) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (isPortraitOrientation()) {
            this.removeDeviceButton.setVisibility(View.VISIBLE);

            if (protocolVersion > 0) {
                this.wirelessMasterSyncButton.setVisibility(View.VISIBLE);
            } else {
                this.wirelessMasterSyncButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Byte 1 of the payload carries the running flag.
     */
    private void applyTimecodeRunningPayload(byte[] payload) {
        applyTimecodeRunning(payload[1]);
    }

    /**
     * The payload is fps, then the NTSC flag, then the drop frame flag, and each flag counts only
     * when it is exactly 1.
     */
    private void applyFrameRatePayload(byte[] payload) {
        applyFrameRateSettings(new FrameRate(payload[0], 1 == payload[1], 1 == payload[2]));
    }

    /**
     * Stores the rate and redraws the six buttons. The text is grey while disconnected and orange
     * otherwise.
     */
    private void applyFrameRateSettings(FrameRate value) {
        SyncState.setFrameRate(value);
        if (SyncState.isDisconnected()) {
            highlightFrameRate(R.color.shadeOfGrey5);
        } else {
            highlightFrameRate(R.color.tentacleOrange);
        }
    }

    /**
     * Reads a USB frame holding a zero-terminated name from offset 4. The bytes are decoded with
     * the platform default charset.
     */
    public void onDeviceName(ByteBuffer buffer) {
        String name = new String(readNullTerminatedString(buffer));
        setDeviceNameText(name);
    }

    public void onFirmwareVersion(ByteBuffer buffer) {
        deviceInfo.setFirmwareRevision(new String(readNullTerminatedString(buffer)));
        updateVersionText();
    }

    /**
     * Byte 5 of the frame is the running flag.
     */
    public void onTimecodeRunningUpdate(ByteBuffer buffer) {
        applyTimecodeRunning(buffer.get(5));
    }

    /**
     * Frame bytes 4, 5 and 6 are fps, NTSC and drop frame, with flags true only when they are 1.
     */
    public void onFrameRateUpdate(ByteBuffer buffer) {
        FrameRate frameRate = new FrameRate(buffer.get(4), 1 == buffer.get(5), 1 == buffer.get(6));
        applyFrameRateSettings(frameRate);
    }

    /**
     * Builds "App Version name (code)". If the package lookup fails, only the prefix is kept. The
     * firmware, hardware and serial lines are added only when they are non-empty. For example,
     * firmware "02.00", no hardware revision and serial "1.2" give " FW Rev.: 02.00", a line "
     * Serial Number: 1.2" and then the app version line.
     */
    private void updateVersionText() {
        String appVersion = "App Version ";

        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();

            if (null != packageName && null != packageManager) {
                PackageInfo myPackageInfo = packageManager.getPackageInfo(packageName, 0);
                if (null != myPackageInfo) {
                    appVersion = appVersion + myPackageInfo.versionName + " (" + myPackageInfo.versionCode + ")";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        if (null != versionText) {
            versionText.setText("");

            if (!deviceInfo.getFirmwareRevision().isEmpty()) {
                versionText.append(" FW Rev.: " + deviceInfo.getFirmwareRevision());
            }

            if (!deviceInfo.getHardwareRevision().isEmpty()) {
                versionText.append(" HW Rev.: " + deviceInfo.getHardwareRevision());
            }

            if (!deviceInfo.getSerialNumber().isEmpty()) {
                versionText.append("\r\n Serial Number: " + deviceInfo.getSerialNumber());
            }

            if (null != versionText) {
                versionText.append("\r\n" + appVersion);
            }
        }
    }

    /**
     * Builds the display from the first four payload bytes together with the frame rate last
     * stored in SyncState.
     */
    private void displayTimecodeBytes(byte[] payload) {
        timecodeText.setText(new Timecode(payload[0], payload[1], payload[2], payload[3], SyncState.getFrameRate()).toString());
    }

    /**
     * Java evaluates arguments from left to right, so the four relative get() calls read bytes 4,
     * 5, 6 and 7 in that order.
     */
    public void onTimecodeUpdate(ByteBuffer buffer) {
        buffer.position(4);
        timecodeText.setText(new Timecode(buffer.get(), buffer.get(), buffer.get(), buffer.get(), SyncState.getFrameRate()).toString());
    }

    private void applyUserBitsStatusPayload(byte[] payload) {
        applyUserBitsStatus(payload[0]);
    }

    /**
     * Same decoding as the configuration byte in onUserBitsUpdate, but from a single BLE byte. The
     * same sign-extension reasoning applies to the bit 7 test.
     */
    private void applyUserBitsStatus(byte configuration) {
        // external source?
        if ((byte) 0x80 == (configuration & (byte) 0x80)) {
            if (!userBitsExternalSwitch.isChecked()) {
                updatingFromDevice = true;
                userBitsExternalSwitch.setChecked(true);
            }
        }

        // check preset vs rtc
        if (0x10 == (configuration & (byte) 0x10)) {
            enablePresetUserBits();
        } else if (0x20 == (configuration & (byte) 0x20)) {
            applyUserBitsPreset(configuration);
        }
    }

    /**
     * Payload bytes 8 down to 1 give the eight digits, and byte 0 is not shown. This is the same
     * layout the preset text watcher builds when it sends a preset. The flag keeps that watcher
     * from sending the value straight back.
     */
    private void displayPresetUserBits(byte[] payload) {
        updatingFromDevice = true;
        presetUserBitsEditText.setText(String.format("%x%x.%x%x.%x%x.%x%x", (payload[8] & 0x0f), (payload[7] & 0x0f), (payload[6] & 0x0f), (payload[5] & 0x0f), (payload[4] & 0x0f), (payload[3] & 0x0f), (payload[2] & 0x0f), (payload[1] & 0x0f)));
    }

    /**
     * Same digit layout as the preset, but shown read-only, so no guard flag is needed.
     */
    private void displayActiveUserBits(byte[] payload) {
        activeUserBitsText.setText(String.format("%x%x.%x%x.%x%x.%x%x", (payload[8] & 0x0f), (payload[7] & 0x0f), (payload[6] & 0x0f), (payload[5] & 0x0f), (payload[4] & 0x0f), (payload[3] & 0x0f), (payload[2] & 0x0f), (payload[1] & 0x0f)));
    }

    /**
     * A value of 1 turns the display green and marks timecode as generating, and 0 turns it orange
     * and clears the mark. Any other value changes nothing.
     */
    private void applyTimecodeRunning(byte value) {
        if (value == (byte) 0x01) {
            timecodeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleGreen));
            timecodeGenerating = true;
        } else if (value == (byte) 0x00) {
            timecodeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));
            timecodeGenerating = false;
        }
    }

    /**
     * Takes a percentage. For example, 57 shows "57%". With no link the inactive drawable is used.
     */
    private void setBatteryLevel(int percent) {
        voltageText.setText(String.format("%d%%", percent));
        batteryProgressBar.setProgress(percent);

        if (SyncState.isDisconnected()) {
            batteryProgressBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress_inactive));
        } else {
            batteryProgressBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress));
        }
    }

    /**
     * Byte 0 is the auto power off hours, which is passed to sendAutoPowerOffTime. Bytes 1, 2 and
     * 3 are volume, auto mic and user bits. Auto mic is applied before volume because
     * updateVolumeButtons picks its highlight colour from the auto mic switch.
     */
    private void applyStatePayload(byte[] payload) {
        sendAutoPowerOffTime(payload[0]);

        applyAutoMic(payload[2]);

        applyVolumeSource(payload[1]);

        applyUserBitsStatus(payload[3]);

        refreshDeviceSettings();
    }

    /**
     * Enables the UI and starts six BLE reads. Their answers come back as broadcasts handled by
     * onBleConnectionUpdate.
     */
    private void refreshDeviceSettings() {
        setConnectedUi();

        bleManager.readFirmwareRevision();
        bleManager.readHardwareRevision();
        bleManager.readSerialNumber();
        bleManager.readBatteryLevel();
        bleManager.readDeviceName();
        bleManager.readDeviceIcon();
    }

    /**
     * Resets all six buttons, then fills the one that matches SyncState. At 24 fps, NTSC gives
     * 23.98. At 30 fps, NTSC without drop gives 29.97, NTSC with drop gives 29.97 DF, and
     * otherwise 30. Any 25 gives 25. Another fps leaves no button selected. For example, fps 30
     * with NTSC and drop selects the 29.97 DF button.
     */
    private void highlightFrameRate(int colorId) {
        // check which framerate is set and highlight button accordingly
        frameRate2398Button.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate2398Button.setTextColor(getResources().getColor(colorId));

        frameRate2400Button.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate2400Button.setTextColor(getResources().getColor(colorId));

        frameRate2500Button.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate2500Button.setTextColor(getResources().getColor(colorId));

        frameRate2997Button.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate2997Button.setTextColor(getResources().getColor(colorId));

        frameRate2997DfButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate2997DfButton.setTextColor(getResources().getColor(colorId));

        frameRate3000Button.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        frameRate3000Button.setTextColor(getResources().getColor(colorId));

        switch (SyncState.getFps()) {
            case 24:
                if (SyncState.isNtsc()) {
                    frameRate2398Button.setTextColor(getResources().getColor(R.color.white));
                    frameRate2398Button.setBackgroundColor(getResources().getColor(colorId));
                } else {
                    frameRate2400Button.setTextColor(getResources().getColor(R.color.white));
                    frameRate2400Button.setBackgroundColor(getResources().getColor(colorId));
                }
                break;
            case 30:
                if (SyncState.isNtsc() && !SyncState.isDropFrame()) {
                    frameRate2997Button.setTextColor(getResources().getColor(R.color.white));
                    frameRate2997Button.setBackgroundColor(getResources().getColor(colorId));
                } else if (SyncState.isNtsc() && SyncState.isDropFrame()) {
                    frameRate2997DfButton.setTextColor(getResources().getColor(R.color.white));
                    frameRate2997DfButton.setBackgroundColor(getResources().getColor(colorId));
                } else {
                    frameRate3000Button.setTextColor(getResources().getColor(R.color.white));
                    frameRate3000Button.setBackgroundColor(getResources().getColor(colorId));
                }
                break;
            case 25:
                frameRate2500Button.setTextColor(getResources().getColor(R.color.white));
                frameRate2500Button.setBackgroundColor(getResources().getColor(colorId));
                break;
            default:
                break;
        }
    }

    /**
     * Resets the four AP-time buttons and fills the one matching the stored hours. Values other
     * than 2, 4, 8 or 12 leave none selected.
     */
    private void highlightApTime(int colorId) {
        twoHoursButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        twoHoursButton.setTextColor(getResources().getColor(colorId));

        fourHoursButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        fourHoursButton.setTextColor(getResources().getColor(colorId));

        eightHoursButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        eightHoursButton.setTextColor(getResources().getColor(colorId));

        twelveHoursButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        twelveHoursButton.setTextColor(getResources().getColor(colorId));

        switch (SyncState.getOffset()) {
            case 2:
                twoHoursButton.setTextColor(getResources().getColor(R.color.white));
                twoHoursButton.setBackgroundColor(getResources().getColor(colorId));
                break;
            case 4:
                fourHoursButton.setTextColor(getResources().getColor(R.color.white));
                fourHoursButton.setBackgroundColor(getResources().getColor(colorId));
                break;
            case 8:
                eightHoursButton.setTextColor(getResources().getColor(R.color.white));
                eightHoursButton.setBackgroundColor(getResources().getColor(colorId));
                break;
            case 12:
                twelveHoursButton.setTextColor(getResources().getColor(R.color.white));
                twelveHoursButton.setBackgroundColor(getResources().getColor(colorId));
                break;
            default:
                break;
        }
    }

    /**
     * Switches between orange and light orange using each button's current text colour. The
     * selected button has white text, so only the unselected button's text matches, and the
     * selected button's background is recoloured along with it. For example, with mic selected,
     * active false turns the line text and the mic background light orange.
     */
    private void setVolumeButtonColors(boolean active) {
        if (active) {
            if (outputVolumeLineButton.getCurrentTextColor() == getResources().getColor(R.color
                    .tentacleLightOrange)) {
                outputVolumeLineButton.setTextColor(getResources().getColor(R.color.tentacleOrange));
                outputVolumeMicButton.setBackgroundColor(getResources().getColor(R.color
                        .tentacleOrange));
            }

            if (outputVolumeMicButton.getCurrentTextColor() == getResources().getColor(R.color
                    .tentacleLightOrange)) {
                outputVolumeMicButton.setTextColor(getResources().getColor(R.color
                        .tentacleOrange));
                outputVolumeLineButton.setBackgroundColor(getResources().getColor(R.color
                        .tentacleOrange));
            }
        } else {
            if (outputVolumeLineButton.getCurrentTextColor() == getResources().getColor(R.color
                    .tentacleOrange)) {
                outputVolumeLineButton.setTextColor(getResources().getColor(R.color.tentacleLightOrange));
                outputVolumeMicButton.setBackgroundColor(getResources().getColor(R.color
                        .tentacleLightOrange));
            }

            if (outputVolumeMicButton.getCurrentTextColor() == getResources().getColor(R.color
                    .tentacleOrange)) {
                outputVolumeMicButton.setTextColor(getResources().getColor(R.color
                        .tentacleLightOrange));
                outputVolumeLineButton.setBackgroundColor(getResources().getColor(R.color
                        .tentacleLightOrange));
            }
        }
    }

    /**
     * Reads the value as unsigned. Values above 0x80 select line, and everything else selects mic.
     * When the value is not exactly 255 for line or 1 for mic, that exact value is written back to
     * the device. For example, 0x90 selects line and sends 0xff, 255 sends nothing, and 0x80
     * selects mic and sends 0x01. Light orange is used while auto mic is on.
     */
    private void updateVolumeButtons(byte value) {
        // convert value to unsigned int for comparison
        int volume = value & 0xff;

        // retrieve color for highlighting
        int highlightColor;
        if (autoMicSwitch.isChecked()) {
            highlightColor = getResources().getColor(R.color.tentacleLightOrange);
        } else {
            highlightColor = getResources().getColor(R.color.tentacleOrange);
        }

        if (volume > 0x80) {
            // switch output volume to line
            if (volume != 255) {
                selectLineOutputVolume();
            }

            // update UI for line
            outputVolumeLineButton.setBackgroundColor(highlightColor);
            outputVolumeLineButton.setTextColor(getResources().getColor(R.color.white));

            outputVolumeMicButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
            outputVolumeMicButton.setTextColor(highlightColor);
        } else {
            // switch output volume to mic
            if (volume != 1) {
                selectMicOutputVolume();
            }

            // update UI for mic
            outputVolumeLineButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
            outputVolumeLineButton.setTextColor(highlightColor);

            outputVolumeMicButton.setBackgroundColor(highlightColor);
            outputVolumeMicButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Puts the screen into RTC mode: the preset field is greyed and can no longer take focus, and
     * all four date buttons are reset and enabled. The bits are tested in the order 0x04, 0x03,
     * 0x02, 0x01, and the first match wins. For example, 0x23 gives mode 3, 0x22 gives mode 2, and
     * 0x25 gives mode 4. With no match, the stored mode stays as it was.
     */
    private void applyUserBitsPreset(byte configuration) {
        presetUserBitsEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.inactiveGrey));
        presetUserBitsEditText.setFocusable(false);
        // reset user bit colors
        mmddyyButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        mmddyyButton.setTextColor(getResources().getColor(R.color.tentacleOrange));

        mmddyyyyButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        mmddyyyyButton.setTextColor(getResources().getColor(R.color.tentacleOrange));

        ddmmyyButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        ddmmyyButton.setTextColor(getResources().getColor(R.color.tentacleOrange));

        ddmmyyyyButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey3));
        ddmmyyyyButton.setTextColor(getResources().getColor(R.color.tentacleOrange));

        // enable buttons
        mmddyyButton.setEnabled(true);
        mmddyyyyButton.setEnabled(true);
        ddmmyyButton.setEnabled(true);
        ddmmyyyyButton.setEnabled(true);

        // check which preset mode is active according to config byte and display
        if (0x04 == (configuration & (byte) 0x04)) {
            // mmddyyyy active
            SyncState.setMode(4);
            mmddyyyyButton.setBackgroundColor(getResources().getColor(R.color.tentacleOrange));
            mmddyyyyButton.setTextColor(getResources().getColor(R.color.white));
        } else if (0x03 == (configuration & (byte) 0x03)) {
            SyncState.setMode(3);
            ddmmyyyyButton.setBackgroundColor(getResources().getColor(R.color.tentacleOrange));
            ddmmyyyyButton.setTextColor(getResources().getColor(R.color.white));
        } else if (0x02 == (configuration & (byte) 0x02)) {
            SyncState.setMode(2);
            mmddyyButton.setBackgroundColor(getResources().getColor(R.color.tentacleOrange));
            mmddyyButton.setTextColor(getResources().getColor(R.color.white));
        } else if (0x01 == (configuration & (byte) 0x01)) {
            SyncState.setMode(1);
            ddmmyyButton.setBackgroundColor(getResources().getColor(R.color.tentacleOrange));
            ddmmyyButton.setTextColor(getResources().getColor(R.color.white));
        }

        if (!userBitsRtcSwitch.isChecked()) {
            updatingFromDevice = true;
            userBitsRtcSwitch.setChecked(true);
        }
    }

    /**
     * Leaves the buffer's limit and position changed. When a zero byte is found, the limit is
     * moved just before it; without one, everything up to the old limit is returned. For example,
     * with limit 10 and bytes 4 to 6 holding 'A', 'B' and 0, the zero is read with position 7, the
     * limit becomes 6 and the result is "AB".
     */
    private byte[] readNullTerminatedString(ByteBuffer buffer) {
        buffer.position(4);

        while (buffer.hasRemaining()) {
            if (buffer.get() == 0) {
                buffer.limit(buffer.position() - 1);
                break;
            }
        }

        buffer.position(4);
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);

        return result;
    }

    /**
     * Same zero-terminated reading as the firmware version.
     */
    public void onHardwareVersion(ByteBuffer buffer) {
        deviceInfo.setHardwareRevision(new String(readNullTerminatedString(buffer)));
        updateVersionText();
    }

    /**
     * Formats bytes 4 and 5 as two decimal numbers joined by a dot, for example 1 and 2 give
     * "1.2".
     */
    public void onSerialNumberUpdate(ByteBuffer buffer) {
        buffer.position(4);
        deviceInfo.setSerialNumber(String.format("%d.%d", buffer.get(), buffer.get()));
        updateVersionText();
    }

    /**
     * Three bytes plus 2000 on the last one, for example 5, 3 and 24 give "05:03:2024". The result
     * is only stored in deviceInfo and is not displayed here.
     */
    public void onDateUpdate(ByteBuffer buffer) {
        buffer.position(4);
        deviceInfo.setExtra(String.format("%02d:%02d:%04d", buffer.get(), buffer.get(), buffer.get() + 2000));
    }

    /**
     * Byte 4 is the auto power off time in hours.
     */
    public void onDeviceStateUpdate(ByteBuffer buffer) {
        applyAutoPowerOffTime(buffer.get(4));
    }

    /**
     * Byte 4 is the raw volume value, which updateVolumeButtons reads as unsigned.
     */
    public void onVolumeButtonUpdate(ByteBuffer buffer) {
        updateVolumeButtons(buffer.get(4));
    }

    /**
     * Byte 5 is the auto mic state, where 1 means on.
     */
    public void onAutoMicUpdate(ByteBuffer buffer) {
        applyAutoMic(buffer.get(5));
    }

    /**
     * Byte 4 is whole volts and byte 5 is hundredths. The label adds " (charging)" unless byte 6
     * is exactly 1.
     */
    public void displayVoltage(ByteBuffer buffer) {
        voltageText.setText(String.format("%d.%02d V%s", buffer.get(4), buffer.get(5), (1 == buffer.get(6)) ? "" : " (charging)"));

        // do linear interpolation
        double voltage = buffer.get(4) + buffer.get(5) / 100.0;

        if (voltage > 4.0) {
            batteryProgressBar.setProgress(100);
        } else if (voltage < 3.5) {
            batteryProgressBar.setProgress(0);
        } else {
            // Between 3.5 V and 4.0 V, each 0.05 V is one 10 percent step, with at least 10. For
            // example, 3.78 V gives 0.28 times 20, which is 5.6, truncated to 5, so 50. 3.52 V
            // gives 0.4, raised to 1, so 10. Exactly 4.0 V gives 100.
            int value = (int) (Math.max((voltage - 3.5) * 20.0, 1d)) * 10;
            batteryProgressBar.setProgress(value);
        }

        batteryProgressBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress));
    }

    /**
     * Only the first payloadLength bytes are decoded, as UTF-8, because the payload array can be
     * longer than the name.
     */
    private void showDeviceName(byte[] payload, int payloadLength) {
        setDeviceNameText(new String(payload, 0, payloadLength, Charset.forName("UTF8")));
    }

    /**
     * The mode is stored before the byte is built, so the new date format is included in it. Over
     * USB it is sent as a one-byte command -88. Without a link, the mode is not stored either.
     */
    private void setUserBitsMode(int mode) {
        byte param[] = new byte[1];

        if (SyncState.isUsbConnected() && connection != null) {
            SyncState.setMode(mode);
            param[0] = buildUserBitsByte();
            connection.send(-88, param, 1);
        } else if (SyncState.isBleConnected() && bleManager != null) {
            SyncState.setMode(mode);
            param[0] = buildUserBitsByte();
            bleManager.writeUserBitsSettings(param);
        }
    }

    /**
     * 0xff is the line value that updateVolumeButtons accepts without writing back again.
     */
    private void selectLineOutputVolume() {
        byte[] param = new byte[]{(byte) 0xff};

        if (SyncState.isBleConnected()) {
            bleManager.writeOutputVolume(param);
        } else if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-84, param, param.length);
        }
    }

    /**
     * 0x01 is the mic value that updateVolumeButtons accepts without writing back again.
     */
    private void selectMicOutputVolume() {
        byte[] param = new byte[]{(byte) 0x01};

        if (SyncState.isBleConnected()) {
            bleManager.writeOutputVolume(param);
        } else if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-84, param, param.length);
        }
    }

    /**
     * Builds the fps, NTSC and drop frame triple. Over BLE, a running generator requires
     * confirmation first. Over USB the triple is sent as command -91 without asking. The buttons
     * are highlighted again only when the device reports its rate.
     */
    private void sendFrameRate(byte fps, byte ntscFlag, byte dropFrameFlag) {
        byte[] param = new byte[3];
        param[0] = fps;
        param[1] = ntscFlag;
        param[2] = dropFrameFlag;

        if (SyncState.isBleConnected()) {
            if (bleManager != null) {
                if (timecodeGenerating) {
                    confirmFrameRateChange(param);
                } else {
                    bleManager.writeFrameRate(param);
                }
            }
        } else if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-91, param, param.length);
        }
    }

    /**
     * OK writes the triple over BLE, and Cancel sends nothing. Both buttons are recoloured after
     * show(), once they exist.
     */
    private void confirmFrameRateChange(final byte[] param) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Are you sure?");
        builder.setMessage("Syncbox is generating timecode. Do you really " +
                "want to change the framerate?");

        builder.setPositiveButton("Ok", (dialog, which) -> {
            if (null != bleManager) {
                bleManager.writeFrameRate(param);
            }
        });

        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveButton != null && negativeButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));
            negativeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));

        }
    }

    /**
     * Writes the hours over BLE, or over USB as command -69. With no link, nothing is sent.
     */
    private void sendAutoPowerOffTime(byte hours) {
        byte payload[] = new byte[1];
        payload[0] = hours;

        if (SyncState.isBleConnected()) {
            if (bleManager != null) {
                bleManager.writeAutoPowerOff(payload);
            }
        } else if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-69, payload, payload.length);
        }
    }

    /**
     * Adds two repeating USB polls to the shared scheduler: code 41 every 5 seconds after 1
     * second, and code 39 every 25 milliseconds.
     */
    private void scheduleTasks() {
        UsbSendTask repeatingSlowTasks = new UsbSendTask(41);
        UsbSendTask repeatingFastTask = new UsbSendTask(39);
        // every 5s
        scheduler.scheduleAtFixedRate(repeatingSlowTasks, 1, 5, TimeUnit.SECONDS);
        // every 25ms
        scheduler.scheduleAtFixedRate(repeatingFastTask, 25, 25, TimeUnit.MILLISECONDS);
    }

    private void setIconFromType(byte type) {
        // The payload byte is used as an index into the DeviceModel constants. A negative or
        // too-large value throws ArrayIndexOutOfBoundsException.
        DeviceModel deviceModel = DeviceModel.values()[type];
        deviceIcon.setImageResource(TentacleDevice.modelIcon(deviceModel));
    }

    /**
     * Sends the phone's current h:m:s with its current date, the year as an offset from 2000.
     */
    private void setTimecodeFromClock() {
        // Refreshed here because withCalendarDate reads the static field, not a new instance.
        calendar = Calendar.getInstance();
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        // send to device
        sendClockCommand(withCalendarDate(hour, minute, second));
    }

    /** The given h:m:s followed by the calendar's date, the year as an offset from 2000. */
    private static byte[] withCalendarDate(byte hour, byte minute, byte second) {
        // Calendar.MONTH is zero-based, hence the +1. The year is stored as an offset from 2000 so
        // that it fits in one byte.
        return new byte[]{hour, minute, second, (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (calendar.get(Calendar.YEAR) - 2000)};
    }

    /**
     * The BLE write is used over a BLE link and USB over a USB link. In any other state nothing is
     * sent.
     */
    private void sendClockCommand(byte[] clock) {
        if (SyncState.isBleConnected()) {
            if (bleManager != null) {
                bleManager.writeRtcTime(clock);
            }
        } else if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-80, clock, clock.length);
        }
    }

    /**
     * Steps hours, minutes and seconds by one second, carrying 59 seconds into minutes and 59
     * minutes into hours. 23:59:59 wraps to 00:00:00, and 10:59:59 becomes 11:00:00. The fourth
     * byte is left as it is.
     */
    private void incrementTimecode() {
        if (timecodeBuffer[2] != 59) {
            timecodeBuffer[2]++;
        } else {
            if (timecodeBuffer[1] != 59) {
                timecodeBuffer[2] = 0;
                timecodeBuffer[1]++;
            } else {
                if (timecodeBuffer[0] != 23) {
                    timecodeBuffer[2] = 0;
                    timecodeBuffer[1] = 0;
                    timecodeBuffer[0]++;
                } else {
                    timecodeBuffer[2] = 0;
                    timecodeBuffer[1] = 0;
                    timecodeBuffer[0] = 0;
                }
            }
        }

        // The date bytes are the phone's current date, whatever the stepped timecode shows.
        calendar = Calendar.getInstance();
        sendClockCommand(withCalendarDate(timecodeBuffer[0], timecodeBuffer[1], timecodeBuffer[2]));
    }

    /**
     * Sends one clock value: the stepped buffer while incrementingTimecode is set, otherwise the
     * phone's current time.
     */
    public void advanceTimecode() {
        if (incrementingTimecode) {
            incrementTimecode();
        } else {
            setTimecodeFromClock();
        }
    }

    /**
     * Unlike the other senders, this one checks USB before BLE. All four buffer bytes are sent,
     * over USB as command -89.
     */
    public void sendTimecodeBuffer() {
        if (SyncState.isUsbConnected()) {
            ensureConnection();
            connection.send(-89, timecodeBuffer, timecodeBuffer.length);
        } else if (SyncState.isBleConnected()) {
            bleManager.writeTimecode(timecodeBuffer);
        }
    }

    public void sendCurrentTime() {
        calendar = Calendar.getInstance();
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        // The fourth byte is always 0.
        byte[] timecode = new byte[]{hour, minute, second, 0x00};

        // Tests for state 1 directly, where the other senders use isUsbConnected(). The BLE write is
        // only made while isBleConnected().
        if (SyncState.getState() == 1) {
            ensureConnection();
            connection.send(-89, timecode, timecode.length);
        } else if (SyncState.isBleConnected()) {
            bleManager.writeTimecode(timecode);
        }
    }

    /**
     * Installs a character filter and then an 11-character limit, which fits "xx.xx.xx.xx". Only
     * hex digits and dots pass the character filter. The dot insertion at indices 2, 5 and 8
     * counts positions in the inserted text, so it only applies when three or more characters are
     * inserted at once; a single typed character has index 0.
     */
    private void setupUserBitsFilter() {
        presetUserBitsEditText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                // The builder is edited in place from the end backwards, so each deletion leaves
                // the indices still to be visited unchanged. Returning the edited source makes the
                // framework use it.
                for (int i = end-1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (!Character.isDigit(currentChar) && currentChar != 'A' && currentChar !=
                            'B' && currentChar != 'C' && currentChar != 'D' && currentChar !=
                            'E' && currentChar != 'F' && currentChar != 'a' && currentChar !=
                            'b' && currentChar != 'c' && currentChar != 'd' && currentChar !=
                            'e' && currentChar != 'f' && currentChar != '.') {
                        sourceAsSpannableBuilder.delete(i, i+1);
                    }
                }
                return source;
            } else {
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (Character.isDigit(currentChar) || currentChar == 'A' || currentChar ==
                            'B' || currentChar == 'C' || currentChar == 'D' || currentChar ==
                            'E' || currentChar == 'F' || currentChar == 'a' || currentChar ==
                            'b' || currentChar == 'c' || currentChar == 'd' || currentChar ==
                            'e' || currentChar == 'f' || currentChar == '.') {
                        if (2 == i || 5 == i || 8 == i) {
                            if (currentChar != '.') {
                                filteredStringBuilder.append('.');
                            }
                        }
                        filteredStringBuilder.append(currentChar);
                    }
                }
                return filteredStringBuilder.toString();
            }
        }, new InputFilter.LengthFilter(11)});
        // Turns off keyboard suggestions for the preset field.
        presetUserBitsEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Sends command 15 with 16 random bytes from KeyVerifier. The device's reply reaches
     * onAuthResponse, which decides whether onConnected runs.
     */
    private void startAuthentication() {
        authenticated = false;

        if (connection != null) {
            connection.send(15, KeyVerifier.fillRandom(), 16);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceivers();
        // readIntentExtras can set state 2 or open a USB link, so the branch below sees the
        // result. On the USB path the state is whatever it was before. That is 0 on a first start,
        // so the screen stays disconnected until authentication succeeds; after an earlier
        // onConnected it is 1, so onConnected runs at once.
        readIntentExtras();

        if (SyncState.isBleConnected()) {
            this.bleManager = SyncBleManager.getInstance(getApplicationContext());
            timecodeText.setText("Connecting");
        } else if (SyncState.isUsbConnected()) {
            // connect
            onConnected();
        } else {
            // set UI to disconnected
            setDisconnectedUi();
        }
    }

    /**
     * USB-only query with an empty payload. It does nothing without a link.
     */
    public void requestDeviceInfo() {
        if (connection != null) {
            connection.send(44, null, 0);
        }
    }

    /**
     * USB-only query with an empty payload. It does nothing without a link.
     */
    public void requestSyncState() {
        if (connection != null) {
            connection.send(59, null, 0);
        }
    }

    /**
     * USB-only query with an empty payload. It does nothing without a link.
     */
    public void requestDeviceStatus() {
        if (connection != null) {
            connection.send(37, null, 0);
        }
    }

    /**
     * USB-only query with an empty payload. It does nothing without a link.
     */
    public void requestStatus() {
        if (connection != null) {
            connection.send(36, null, 0);
        }
    }

    /**
     * USB-only query with an empty payload. It does nothing without a link.
     */
    public void requestTimecodeState() {
        if (connection != null) {
            connection.send(40, null, 0);
        }
    }

    /**
     * Needs an open USB link. It applies the USB layout, sets state 1, enables the UI, drops any
     * BLE link and sends twelve read commands whose answers reach the ByteBuffer callbacks.
     * getTaskCount counts tasks ever scheduled, so the polls are added once per scheduler, and a
     * later call on the same scheduler does not add them again.
     */
    public void onConnected() {
        if (connection != null) {
            applyPortraitLayout();

            SyncState.setState((byte) 1);

            setConnectedUi();

            if (bleManager != null) {
                bleManager.disconnect();
            }

            // read immediately
            connection.send(32, null, 0);
            connection.send(37, null, 0);
            connection.send(59, null, 0);
            connection.send(58, null, 0);
            connection.send(36, null, 0);
            connection.send(44, null, 0);
            connection.send(34, null, 0);
            connection.send(35, null, 0);
            connection.send(33, null, 0);
            connection.send(67, null, 0);
            connection.send(40, null, 0);
            connection.send(18, null, 0);

            // start scheduler
            if (scheduler.getTaskCount() == 0) {
                scheduleTasks();
            }
        }
    }

    /**
     * Takes the 32 bytes at offsets 4 to 35 as the answer to the challenge. Setting the limit to
     * 36 throws if the buffer is smaller than that. A verified answer enables the UI and runs
     * onConnected; a failed one opens the firmware info dialog.
     */
    public void onAuthResponse(ByteBuffer buffer) {
        buffer.position(4);
        buffer.limit(36);
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);
        authenticated = KeyVerifier.verify(result);
        if(authenticated){
           setConnectedUi();
            onConnected();
        }else{
            // verification failed, show authentication dialog
            FirmwareInfoDialogFragment authDialogFragment = new FirmwareInfoDialogFragment();
            authDialogFragment.show(getFragmentManager(), "authDialog");
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to Activity's own back handling.
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: device info, scheduler, link choice, state 0, views,
     * listeners, filter, receivers and font. Views must exist before the listeners and the filter
     * attach to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        deviceInfo = new DeviceInfo();
        // The polls of an earlier instance stop before this one makes its own.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = new ScheduledThreadPoolExecutor(5);

        Intent intent = getIntent();
        // BLE is used when there is no intent or when the USB flag is absent or false.
        boolean useBluetooth = null == intent || !intent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_USB_SELECTED", false);

        if (useBluetooth) {
            this.bleManager = SyncBleManager.getInstance(getApplicationContext());

            if (!isPortraitOrientation()) {
                Toast toast = Toast.makeText(this, "Ups! Please rotate device to portrait mode", Toast.LENGTH_LONG);
                toast.show();
                // finish() only schedules the close, so the rest of onCreate still runs.
                finish();
            }
        }

        SyncState.setState((byte) 0);

        bindViews();
        setupListeners();
        setupUserBitsFilter();
        initUsbConnectionReceiver();
        initBleReceiver();

        FontLoader.loadDefaultFont(this);
    }

    /**
     * Looks up every widget by id. It ends by showing the version text, which at this point has
     * only the app version because deviceInfo is new, and by drawing the disconnected state. The
     * soft keyboard starts hidden.
     */
    private void bindViews() {
        deviceIcon = (ImageView) findViewById(R.id.mainActivityDeviceIcon);

        outputVolumeLineButton = (Button) findViewById(R.id.outputVolumeLineButton);
        outputVolumeMicButton = (Button) findViewById(R.id.outputVolumeMicButton);

        frameRate2398Button = (Button) findViewById(R.id.frameRate23_98FPS);
        frameRate2400Button = (Button) findViewById(R.id.frameRate24_00FPS);
        frameRate2500Button = (Button) findViewById(R.id.frameRate25_00FPS);
        frameRate2997Button = (Button) findViewById(R.id.frameRate29_97FPS);
        frameRate2997DfButton = (Button) findViewById(R.id.frameRate29_97FPS_DF);
        frameRate3000Button = (Button) findViewById(R.id.frameRate30_00FPS);

        twoHoursButton = (Button) findViewById(R.id.twoHoursAPTimeButton);
        fourHoursButton = (Button) findViewById(R.id.fourHoursAPTimeButton);
        eightHoursButton = (Button) findViewById(R.id.eightHoursAPTimeButton);
        twelveHoursButton = (Button) findViewById(R.id.twelveHoursAPTimeButton);

        mmddyyButton = (Button) findViewById(R.id.MMDDYYButton);
        mmddyyyyButton = (Button) findViewById(R.id.MMDDYYYYButton);
        ddmmyyButton = (Button) findViewById(R.id.DDMMYYButton);
        ddmmyyyyButton = (Button) findViewById(R.id.DDMMYYYYButton);

        batteryProgressBar = (ProgressBar) findViewById(R.id.batteryProgressBar);
        voltageText = (TextView) findViewById(R.id.voltageText);
        timecodeText = (TextView) findViewById(R.id.timeCodeText);
        activeUserBitsText = (TextView) findViewById(R.id.activeUserBitsValueText);
        presetUserBitsEditText = (EditText) findViewById(R.id.presetUserBitsValueEditText);
        presetUserBitsEditText.setBackgroundColor(getResources().getColor(R.color.editUserBitPresetBackground));
        deviceNameEditText = (EditText) findViewById(R.id.deviceNameEditText);
        autoMicSwitch = (SwitchCompat) findViewById(R.id.autoMicSwitch);
        userBitsPresetSwitch = (SwitchCompat) findViewById(R.id.userBitsPresetSwitch);
        userBitsRtcSwitch = (SwitchCompat) findViewById(R.id.userBitsPresetRTCSwitch);
        userBitsExternalSwitch = (SwitchCompat) findViewById(R.id.userBitsExternalSourceSwitch);
        removeDeviceButton = (Button) findViewById(R.id.removeTentacleButton);
        wirelessMasterSyncButton = (Button) findViewById(R.id.wireless_master_sync_button);
        versionText = (TextView) findViewById(R.id.appVersionAndBuildNumberText);

        updateVersionText();

        setDisconnectedUi();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setupListeners() {
        // The icon dialog opens only when the BLE manager reports a connected link.
        deviceIcon.setOnClickListener(v -> {
            if (bleManager != null && bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                DeviceIconDialogFragment deviceIconDialogFragment = DeviceIconDialogFragment.newInstance();
                deviceIconDialogFragment.bleManager = bleManager;
                deviceIconDialogFragment.show(getFragmentManager(), "DeviceIconDialogFragment");
            }
        });

        timecodeText.setOnClickListener(v -> {
            // The dialog is given the current fps, so its frame range matches the stored rate.
            TimecodeDialogFragment tcDialog = TimecodeDialogFragment.newInstance(SyncState.getFps());
            tcDialog.show(getFragmentManager(), "customTCDialog");
        });

        deviceNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every change sends the whole name. An empty name is never sent. Over USB it goes
                // out as command -96 with no length check. Over BLE at most 16 bytes are written.
                if (deviceNameEditText.length() != 0) {
                    // convert edit text input to byte array
                    byte[] nameBytes = (deviceNameEditText.getText().toString()).getBytes();
                    if (SyncState.isUsbConnected() && null != connection) {
                        connection.send(-96, nameBytes, nameBytes.length);
                    } else if (SyncState.isBleConnected()) {
                        // abort if too long
                        if (nameBytes.length <= 16) {
                            bleManager.writeDeviceName(nameBytes);
                        } else {
                            // CharSequence.codePoints needs API 24. Below that, an overlong name
                            // is neither trimmed nor sent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                CharSequence newTypedName = deviceNameEditText.getText();
                                while (newTypedName.toString().getBytes().length > 16) {
                                    // Drops the last code point until the default-charset encoding
                                    // fits in 16 bytes. For example, 17 ASCII characters lose one.
                                    // setText then runs this watcher again, which sends the
                                    // trimmed name.
                                    final int length = (int)newTypedName.codePoints().count();
                                    newTypedName = newTypedName.subSequence(0, newTypedName.toString().offsetByCodePoints(0, length - 1));
                                }
                                deviceNameEditText.setText(newTypedName.toString());
                                deviceNameEditText.setSelection(newTypedName.length());
                            }
                        }
                    }
                }
            }
        });
        // capture search/done/enter key press
        deviceNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Search, Done and an Enter key-down each count as handled. Shift+Enter is passed on.
            // Otherwise focus moves to the root layout, the keyboard is hidden and the event is
            // consumed.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handled = true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handled = true;
            }
            if(event!=null) {
                final int action = event.getAction();
                if ((action == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    handled = true;
                }
            }
            if (handled) {
                if (event != null && event.isShiftPressed()) {
                    return false; // Treat shift+enter as normal input
                } else {
                    LinearLayout myLayout = findViewById(R.id.mainActivityLinearLayout);
                    myLayout.requestFocus();
                    View view = MainActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    return true; // Do not treat as enter
                }
            }
            return false;
        });

        // hook up click listener for auto mic
        autoMicSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Sends nothing while autoMicUpdating is set. The three-byte USB command is 1 or 0,
            // 0x16, 0, and the one-byte BLE value is 1 or 0. The UI is updated at once through
            // applyAutoMic.
            if (!autoMicUpdating) {
                byte[] command = new byte[]{0, 0x16, 0};
                byte[] link = new byte[1];

                if (isChecked) {
                    command[0] = 1;
                    link[0] = 1;
                }

                applyAutoMic(isChecked ? (byte) 1 : (byte) 0);

                // check for old firmware versions
                if (deviceInfo.getFirmwareRevision().equals("02.00") || deviceInfo.getFirmwareRevision().equals("01.00")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Restart Required");
                    builder.setMessage("Please switch your Syncbox off and on for auto mic level settings to take effect.");

                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        // act accordingly to outputVolume
                        byte[] param = new byte[]{(byte) 0xff};
                        if (SyncState.isBleConnected() && bleManager != null) {
                            if (isChecked) {
                                // Turning auto mic on first selects line level 0xff, then writes
                                // the enable.
                                bleManager.writeOutputVolume(param);
                            }
                            bleManager.writeAutoMicEnable(link);
                            // Once the device reports type 41, the BLE link is dropped, so the
                            // user can restart the box as the dialog asks.
                            pendingCommand = 41;
                        } else if (SyncState.isUsbConnected()) {
                            if (connection != null) {
                                if (isChecked) {
                                    connection.send(-84, param, 1);
                                }
                                connection.send(-70, command, 3);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        setAutoMicChecked(!isChecked);
                        applyAutoMic(isChecked ? (byte) 0 : (byte) 1);
                    });

                    builder.setOnCancelListener(dialog -> {
                        setAutoMicChecked(!isChecked);
                        applyAutoMic(isChecked ? (byte) 0 : (byte) 1);
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (positiveButton != null && negativeButton != null) {
                        positiveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));
                        negativeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));

                    }
                } else {
                    // act accordingly to outputVolume
                    byte[] param = new byte[]{(byte) 0xff};
                    if (SyncState.isBleConnected() && bleManager != null) {
                        if (isChecked) {
                            bleManager.writeOutputVolume(param);
                        }
                        bleManager.writeAutoMicEnable(link);
                    } else if (SyncState.isUsbConnected()) {
                        if (connection != null) {
                            if (isChecked) {
                                connection.send(-84, param, 1);
                            }
                            connection.send(-70, command, 3);
                        }
                    }
                }
            }

            // Reset here on every call, so a programmatic change never leaves the guard set.
            autoMicUpdating = false;
        });

        // change listener for preset user bits
        presetUserBitsEditText.addTextChangedListener(new TextWatcher(){
            // Set when a character is about to be typed at a dot position, so onTextChanged can
            // insert the missing dot.
            boolean pendingDot = false;

            @Override
            public void beforeTextChanged(CharSequence arg, int start, int count, int after){
                // Marks the case where one character is about to be inserted while the text is 2,
                // 5 or 8 characters long.
                if (1 == after) {
                    if (2 == presetUserBitsEditText.length() ||
                            5 == presetUserBitsEditText.length() ||
                            8 == presetUserBitsEditText.length()) {
                        pendingDot = true;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence arg, int start, int before, int count){
                // When the text reaches 2, 5 or 8 characters, a dot is appended and the cursor
                // moved to the end. setText runs this watcher again. A pending dot is inserted
                // before the last character. For example, after the automatic dot is deleted from
                // "12.", typing "3" turns "123" into "12.3".
                if (0 != count) {
                    if (2 == presetUserBitsEditText.length() ||
                            5 == presetUserBitsEditText.length() ||
                            8 == presetUserBitsEditText.length()) {
                        presetUserBitsEditText.setText(presetUserBitsEditText.getText() + ".");
                        presetUserBitsEditText.setSelection(presetUserBitsEditText.length());
                    }
                }
                // When all 11 characters are replaced by 11, the cursor is put at the end.
                if (11 == count && count == before) {
                    presetUserBitsEditText.setSelection(presetUserBitsEditText.length());
                }
                if (pendingDot) {
                    pendingDot = false;
                    presetUserBitsEditText.getText().insert(presetUserBitsEditText.length()-1, ".");
                    presetUserBitsEditText.setSelection(presetUserBitsEditText.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s){
                // send only a complete value that was not set from the device
                if (updatingFromDevice || presetUserBitsEditText.length() != 11) {
                    updatingFromDevice = false;
                } else {
                    byte[] buffer = new byte[9];
                    buffer[8] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(0));
                    buffer[7] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(1));
                    buffer[6] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(3));
                    buffer[5] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(4));
                    buffer[4] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(6));
                    buffer[3] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(7));
                    buffer[2] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(9));
                    buffer[1] = HexUtil.hexDigitValue(presetUserBitsEditText.getText().charAt(10));
                    buffer[0] = 0;

                    if (SyncState.isBleConnected()) {
                        if (bleManager != null) {
                            if (presetUserBitsEditText.length() == 11) {
                                bleManager.writePresetUserBits(buffer);
                            }
                        }
                    } else if (SyncState.isUsbConnected()) {
                        if (connection != null) {
                            if (presetUserBitsEditText.length() == 11) {
                                connection.send(-88, buffer, 9);
                            }
                        }
                    }
                }
            }
        });

        // hook up change listeners
        userBitsPresetSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Each user toggle sends one write. Checking preset unchecks RTC, and RTC's listener
            // only disables the date buttons, so the preset byte is sent here. Unchecking preset
            // checks RTC, and RTC's listener sends the byte with the RTC bit. setChecked on a
            // switch already in that state fires no listener, so the two switches do not keep
            // triggering each other.
            if (!updatingFromDevice) {
                byte[] param = new byte[1];

                if (isChecked) {
                    // turn off rtc switch
                    userBitsRtcSwitch.setChecked(false);
                    // enable editing of preset user bits
                    presetUserBitsEditText.setTextColor(Color.BLACK);
                    presetUserBitsEditText.setFocusableInTouchMode(true);
                    param[0] = buildUserBitsByte();
                    // Each user bits listener writes the same byte to the same target: BLE while
                    // on a BLE link, USB on a USB link, and nothing in any other state.
                    if (SyncState.isBleConnected()) {
                        if (bleManager != null) {
                            bleManager.writeUserBitsSettings(param);
                        }
                    } else if (SyncState.isUsbConnected()) {
                        if (connection != null) {
                            connection.send(-88, param, 1);
                        }
                    }
                } else {
                    // turn rtc switch on
                    userBitsRtcSwitch.setChecked(true);
                    // disable editing of preset user bits
                    presetUserBitsEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.inactiveGrey));
                    presetUserBitsEditText.setFocusable(false);
                }
            } else {
                updatingFromDevice = false;
            }
        });

        userBitsRtcSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Mirror of the preset listener. Checking RTC enables the date buttons and sends the
            // byte. Unchecking RTC checks preset, which sends the preset byte.
            if (!updatingFromDevice) {
                // check if it was turned on or off
                byte[] param = new byte[1];

                if (isChecked) {
                    // turn off preset switch
                    userBitsPresetSwitch.setChecked(false);
                    // enable the time format buttons
                    mmddyyButton.setEnabled(true);
                    mmddyyyyButton.setEnabled(true);
                    ddmmyyButton.setEnabled(true);
                    ddmmyyyyButton.setEnabled(true);
                    param[0] = buildUserBitsByte();
                    if (SyncState.isBleConnected()) {
                        if (bleManager != null) {
                            bleManager.writeUserBitsSettings(param);
                        }
                    } else if (SyncState.isUsbConnected()) {
                        if (connection != null) {
                            connection.send(-88, param, 1);
                        }
                    }
                } else {
                    // turn on preset switch
                    userBitsPresetSwitch.setChecked(true);
                    // disable the time format buttons
                    mmddyyButton.setEnabled(false);
                    mmddyyyyButton.setEnabled(false);
                    ddmmyyButton.setEnabled(false);
                    ddmmyyyyButton.setEnabled(false);
                }
            } else {
                updatingFromDevice = false;
            }
        });

        userBitsExternalSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // The byte is rebuilt from all three switches, so bit 7 follows this switch and the
            // mode bits keep their current setting.
            if (!updatingFromDevice) {
                byte[] param = new byte[1];

                if (SyncState.isBleConnected()) {
                    if (bleManager != null) {
                        param[0] = buildUserBitsByte();
                        bleManager.writeUserBitsSettings(param);
                    }
                } else if (SyncState.isUsbConnected()) {
                    if (connection != null) {
                        param[0] = buildUserBitsByte();
                        connection.send(-88, param, 1);
                    }
                }
            } else {
                updatingFromDevice = false;
            }
        });
    }

    /**
     * Mode 3 is DDMMYYYY, the same mapping applyUserBitsPreset and setDisconnectedUi use.
     */
    public void onDDMMYYYYButtonClick(View view) {
        setUserBitsMode(3);
    }

    /**
     * Mode 4 is MMDDYYYY.
     */
    public void onMMDDYYYYButtonClick(View view) {
        setUserBitsMode(4);
    }

    /**
     * Mode 2 is MMDDYY.
     */
    public void onMMDDYYButtonClick(View view) {
        setUserBitsMode(2);
    }

    /**
     * Mode 1 is DDMMYY.
     */
    public void onDDMMYYButtonClick(View view) {
        setUserBitsMode(1);
    }

    /**
     * 23.98 is sent as 24 fps with the NTSC flag.
     */
    public void onFrameRate23_98FPS_Click(View view) {
        sendFrameRate((byte) 24, (byte) 1, (byte) 0);
    }

    /**
     * Plain 24 fps: neither NTSC nor drop frame.
     */
    public void onFrameRate24_00FPS_Click(View view) {
        sendFrameRate((byte) 24, (byte) 0, (byte) 0);
    }

    /**
     * Plain 25 fps: neither NTSC nor drop frame.
     */
    public void onFrameRate25_00FPS_Click(View view) {
        sendFrameRate((byte) 25, (byte) 0, (byte) 0);
    }

    /**
     * 29.97 drop frame is sent as 30 fps with both the NTSC and drop frame flags set.
     */
    public void onFrameRate29_97FPS_DF_Click(View view) {
        sendFrameRate((byte) 30, (byte) 1, (byte) 1);
    }

    /**
     * 29.97 is sent as 30 fps with NTSC and without drop frame.
     */
    public void onFrameRate29_97FPS_Click(View view) {
        sendFrameRate((byte) 30, (byte) 1, (byte) 0);
    }

    /**
     * Plain 30 fps: neither flag set.
     */
    public void onFrameRate30_00FPS_Click(View view) {
        sendFrameRate((byte) 30, (byte) 0, (byte) 0);
    }

    /**
     * Confirming removes the device from the shared list and its stored preference, then drops the
     * BLE link. The dialog buttons are recoloured after show().
     */
    public void onRemoveTentacleButtonClick(View view) {
        // show dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Are you sure?");
        alertBuilder.setMessage("You will no longer be able to connect to this device and change its settings.");
        alertBuilder.setPositiveButton("Remove", (dialog, which) -> {
            // remove from list and preference
            BluetoothTentaclesListFragment.removeTentacle(bleManager.getDeviceAddress());
            bleManager.disconnect();
        });
        alertBuilder.setNegativeButton("Cancel", null);
        AlertDialog removeDialog = alertBuilder.create();
        removeDialog.show();
        Button positiveButton = removeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = removeDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveButton != null && negativeButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));
            negativeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleOrange));

        }
    }

    /**
     * Two hours, matching the case highlightApTime looks for.
     */
    public void onTwoHoursAPTimeButtonClick(View view) {
        sendAutoPowerOffTime((byte) 2);
    }

    /**
     * Twelve hours.
     */
    public void onTwelveHoursAPTimeButtonClick(View view) {
        sendAutoPowerOffTime((byte) 12);
    }

    /**
     * Four hours.
     */
    public void onFourHoursAPTimeButtonClick(View view) {
        sendAutoPowerOffTime((byte) 4);
    }

    /**
     * Eight hours.
     */
    public void onEightHoursAPTimeButtonClick(View view) {
        sendAutoPowerOffTime((byte) 8);
    }

    /**
     * Line level, 0xff.
     */
    public void onOutputVolumeLineClick(View view) {
        selectLineOutputVolume();
    }

    /**
     * Mic level, 0x01.
     */
    public void onOutputVolumeMicClick(View view) {
        selectMicOutputVolume();
    }

    /**
     * Each button is greyed first, and its action runs on the main thread 150 ms later, after
     * which the dialog closes. Both sync choices create a new key, reset the list states and write
     * master mode with that key and the stored frame rate. The only-red choice also sets
     * KeyHolder.onlyRedMode before the write.
     */
    public void onWirelessMasterSyncButtonClick(View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.wireless_master_sync_dialog, null);

        alertBuilder.setView(dialogLayout);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.wireless_master_sync_cancel_button);
        Button syncAllButton = (Button) dialogLayout.findViewById(R.id.wireless_master_sync_all_button);
        Button syncCurrentButton = (Button) dialogLayout.findViewById(R.id.wireless_master_sync_only_red_mode_button);

        AlertDialog dialog = alertBuilder.create();
        dialog.show();

        syncAllButton.setOnClickListener(v -> {
            syncAllButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey4));
            new Handler().postDelayed(() -> {
                KeyHolder.regenerateKey();
                BluetoothTentaclesListFragment.resetTentacleStates();
                bleManager.writeSyncMasterMode(KeyHolder.getKey(), SyncState.getFrameRate());
                dialog.dismiss();
            }, 150);
        });

        syncCurrentButton.setOnClickListener(v -> {
            syncCurrentButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey4));
            new Handler().postDelayed(() -> {
                KeyHolder.regenerateKey();
                BluetoothTentaclesListFragment.resetTentacleStates();
                KeyHolder.onlyRedMode = true;
                bleManager.writeSyncMasterMode(KeyHolder.getKey(), SyncState.getFrameRate());
                dialog.dismiss();
            }, 150);
        });

        cancelButton.setOnClickListener(v -> {
            cancelButton.setBackgroundColor(getResources().getColor(R.color.shadeOfGrey4));
            new Handler().postDelayed(() -> {
                dialog.dismiss();
            }, 150);
        });
    }

    // disconnect from the device when leaving
    @Override
    public void onPause() {
        super.onPause();

        // On a BLE link, the BLE link is dropped and the state goes back to 0. onResume then
        // rebuilds everything from the intent.
        if (SyncState.isBleConnected()) {
            bleManager.disconnect();

            SyncState.setState((byte) 0);
        }

        // The receivers are registered again in onResume, and the USB link is reopened there from
        // the intent.
        unregisterReceivers();
        closeConnection();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilt at each start, before onResume registers them.
        initUsbReceiver();
        initUsbFilters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the shared USB link if one is open.
        if (connection != null) {
            connection.close();
        }
    }

    public void showSyncWarning() {
        // Switches advanceTimecode to sending the phone clock, starts a SyncTimer thread and then
        // shows the warning.
        incrementingTimecode = false;
        new Thread(new SyncTimer(this)).start();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog
                .Builder(this);

        alertDialogBuilder.setTitle("Sync Warning");
        alertDialogBuilder
                .setMessage("It is not recommended to synchronize Syncboxes using the\n'Set to Phone Time'\nfunctionality.\n\nPlease use the provided cable instead.")
                .setPositiveButton(android.R.string.ok, null);

        alertDialogBuilder.show();
    }

    public void startSync(byte[] timecode, boolean setRtcTime) {
        incrementingTimecode = true;
        // Keeps the caller's array itself, so later increments also change it. With setRtcTime, a
        // SyncTimer thread is started; otherwise the buffer is sent once, directly.
        timecodeBuffer = timecode;
        if (setRtcTime) {
            new Thread(new SyncTimer(this)).start();
        } else {
            sendTimecodeBuffer();
        }
    }
}
