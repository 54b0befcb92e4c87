/*
 * A settings screen for one device, driven by SyncEViewModel. The activity inflates its binding,
 * gets the view model and subscribes to its LiveData, so status, name, battery, frame rate, user
 * bits, auto power off, auto mic, output level and the various alert dialogs all follow view model
 * state. User input is turned back into view model calls, but listeners exist only in portrait.
 * Lifecycle calls are paired across rotation: onCreate hands the launch intent over only on a
 * fresh start, onStart calls start() and onStop calls stop() except around a configuration change,
 * and onPause calls pause(). The activity ends either with a canceled "disconnect" result carrying
 * the device name or with the OK intent the view model posts.
 */
package com.garvaren.android.setup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

import device.DeviceInfo;
import device.DeviceManager;

import core.DeviceDatabase;
import display.DisplayUtils;

import databinding.SyncEBinding;

import com.belrilix.sync.setup.fragment.TimecodeDialogFragment;
import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import dialog.UserbitsDialogFragment;
import dialog.WirelessMasterSyncDialogFragment;

import core.FirmwareInfo;

import model.BatteryInfo;
import model.UserBits;
import model.ErrorMessage;
import timecode.sync.FrameRate;

import logging.Logger;

/**
 * Besides being a screen, the activity is the listener for the icon picker dialog (onIconSelected)
 * and the host for the custom timecode dialog (startSync, showSyncWarning), so those fragments
 * report back into the same view model.
 */
public class SyncEActivity extends AppCompatActivity implements DeviceIconDialogFragment.Listener, TimecodeDialogFragment.Host {
    private SyncEBinding binding;
    private SyncEViewModel viewModel;
    /**
     * Read from the saved state in onCreate and cleared at the end of the first onStart, so a
     * rotated instance skips both handleIntent and start() exactly once.
     */
    boolean recreatedDueToConfigChange = false;
    /**
     * Replaced by a new fragment on every showUserbitsDialog call.
     */
    UserbitsDialogFragment userbitsDialog;

    private void setAutoPowerOff(byte hours) {
        viewModel.setAutoPowerOff(hours);
    }

    /**
     * Boolean.TRUE.equals treats a null sync value like false, so the frame rate changes at once
     * unless sync is known to be running; then the change waits for the OK button.
     */
    private void setFramerateWithConfirm(byte framerateCode, boolean isNtsc, boolean isDropFrame) {
        if (Boolean.TRUE.equals(viewModel.isSyncActive().getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.generic_dialog_are_you_sure))
                    .setMessage(R.string.dialog_change_framerate_alert_message)
                    .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> onFramerateChangeConfirmed(framerateCode, isNtsc, isDropFrame, dialog, which))
                    .setNegativeButton(R.string.generic_dialog_cancel, null)
                    .show();
        } else {
            viewModel.changeFramerate(framerateCode, isNtsc, isDropFrame);
        }
    }

    /**
     * OK hands the flag to the view model. Cancel and a dismissal by back or tapping outside both
     * put the switch back to the opposite of the flag, undoing the toggle that triggered the
     * prompt.
     */
    private void showAutoMicRestartDialog(Boolean autoMicRestartRequired) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sync_e_activity_auto_mic_restart_required_dialog_title)
                .setMessage(R.string.sync_e_activity_auto_mic_restart_required_dialog_message)
                .setPositiveButton(getString(R.string.generic_dialog_ok), (dialog, which) -> onAutoMicRestartConfirmed(autoMicRestartRequired, dialog, which))
                .setNegativeButton(getString(R.string.generic_dialog_cancel), (dialog, which) -> onAutoMicRestartCancelled(autoMicRestartRequired, dialog, which))
                .setOnCancelListener(dialog -> onAutoMicRestartDismissed(autoMicRestartRequired, dialog))
                .show();
    }

    /**
     * The code is printed as at least two uppercase hex digits, e.g. 26 gives "…: 0x1A" and 5
     * gives "…: 0x05".
     */
    private void showConnectionErrorToast(Integer errorType) {
        Toast.makeText(
                this,
                String.format("%s: 0x%02X", getString(R.string.error_message_connection_error_type), errorType),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * OK only closes the dialog; "do not show again" calls suppressPrompt on this FirmwareInfo
     * instance.
     */
    private void showFirmwareUpdateDialog(FirmwareInfo firmwareUpdateInfo) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_activity_firmware_update_dialog_title)
                .setMessage(getString(
                        R.string.device_activity_firmware_update_message,
                        firmwareUpdateInfo.getCurrentVersion(),
                        firmwareUpdateInfo.getLatestVersion()
                ))
                .setPositiveButton(getString(R.string.generic_dialog_ok), null)
                .setNegativeButton(getString(R.string.generic_do_not_show_again), (dialog, which) -> onFirmwareDoNotShowAgain(firmwareUpdateInfo, dialog, which))
                .show();
    }

    /**
     * OK lets the view model go ahead with the phone time via acceptTimecodeWarning; Cancel just
     * closes the dialog, so nothing is set.
     */
    private void showTimecodePhoneTimeWarning(Boolean tcSetupFailure) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_sync_e_activity_set_timecode_phone_time_warning_title)
                .setMessage(R.string.dialog_sync_e_activity_set_timecode_phone_time_warning_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onTimecodeWarningConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onTimecodeWarningCancelled(dialog, which))
                .show();
    }

    /**
     * Level buttons follow the switch: they are disabled whenever auto mic is on. Unlike
     * setAutoMicCheckedSilently, this updates them even when the switch already matches.
     */
    private void updateAutoMicSwitch(boolean checked) {
        if(binding.autoMicSwitch.isChecked() != checked) {
            binding.autoMicSwitch.setCheckedSilently(checked);
        }
        binding.outputLevelButtons.setEnabled(!checked);
    }

    /**
     * Inverse of onAutoPowerOffSelected: hour codes 2, 4, 8 and 12 map to buttons 0 to 3. Any other
     * code leaves the current selection as it is.
     */
    private void updateAutoPowerOffButtons(byte hours) {
        switch (hours) {
            case 2:
                binding.autoPowerOffButtons.setActivatedButton(0);
                break;
            case 4:
                binding.autoPowerOffButtons.setActivatedButton(1);
                break;
            case 8:
                binding.autoPowerOffButtons.setActivatedButton(2);
                break;
            case 12:
                binding.autoPowerOffButtons.setActivatedButton(3);
                break;
        }
    }

    /**
     * Must run after setupWindow, which may have locked portrait; the orientation read here
     * decides whether any input is wired up at all.
     */
    private void setupListeners() {
        // only add onClickListeners in portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape none of the listeners below are attached, so these two views are also
            // made inert instead of looking tappable.
            binding.statusText.setClickable(false);
            binding.deviceNameEdit.setEnabled(false);
            binding.deviceNameEdit.setClickable(false);
        } else {
            binding.deviceIcon.setOnClickListener(this::onIconClick);

            binding.statusText.setOnClickListener(this::onCustomTimecodeClick);
            // Only afterTextChanged does work. The setText in onDeviceNameChanged re-enters this
            // watcher, and the loop ends once sanitizeDeviceName returns the text unchanged.
            binding.deviceNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onDeviceNameChanged(s.toString());
                }
            });
            // Enter, Done or Search in the name field commits the rename; typing alone only
            // sanitizes.
            binding.deviceNameEdit.setOnEditorActionListener(this::onEditorAction);

            // Any user toggle is sent straight to the device through setAutoMic.
            binding.autoMicSwitch.setOnCheckedChangeListener(this::onAutoMicChanged);

            binding.framerateText.setOnClickListener(this::onFramerateButtonClick);

            binding.userBitsText.setOnClickListener(this::onUserbitsButtonClick);

            // The button group's listener gets the pressed index, which is mapped to hours in
            // onAutoPowerOffSelected.
            binding.autoPowerOffButtons.setOnClickListener(this::onAutoPowerOffClick);

            binding.outputLevelButtons.setOnClickListener(this::onOutputLevelClick);

        }
    }

    /**
     * Every observer is tied to this activity's lifecycle, so values arrive only while it is
     * started and the subscriptions end with it. It is called before the intent check in onCreate,
     * so they exist even when that returns early.
     */
    private void observeViewModel() {
        viewModel.statusText().observe(this, this::setStatusText);
        viewModel.deviceName().observe(this, this::setDeviceNameText);
        // The boxed value is narrowed to byte before the icon lookup.
        viewModel.deviceIconType().observe(this, deviceIconType -> updateDeviceIcon(deviceIconType.byteValue()));
        viewModel.batteryData().observe(this, this::onBatteryChanged);
        viewModel.isSyncActive().observe(this, this::updateStatusColor);
        viewModel.connectionState().observe(this, this::onConnectionStateChanged);
        viewModel.deviceType().observe(this, this::onDeviceTypeChanged);
        viewModel.framerate().observe(this, this::setFramerateText);
        // Narrowed to byte to match the hour codes in updateAutoPowerOffButtons.
        viewModel.autoPowerOff().observe(this, hours -> updateAutoPowerOffButtons(hours.byteValue()));
        viewModel.autoMic().observe(this, this::updateAutoMicSwitch);
        viewModel.outputLevel().observe(this, this::updateOutputLevelButtons);
        viewModel.userBits().observe(this, this::setUserBitsText);
        viewModel.bleError().observe(this, this::showBleErrorDialog);
        viewModel.firmwareTooOld().observe(this, this::showFirmwareTooOldDialog);
        viewModel.deviceTitle().observe(this, this::setDeviceTitle);
        // A posted intent ends the screen with RESULT_OK and that intent as data.
        viewModel.finishResult().observe(this, this::finishWithResult);
        viewModel.autoMicRestartRequired().observe(this, this::showAutoMicRestartDialog);
        viewModel.timecodeWarning().observe(this, this::showTimecodePhoneTimeWarning);
        viewModel.firmwareUpdate().observe(this, this::showFirmwareUpdateDialog);
        viewModel.connectionError().observe(this, this::showConnectionErrorToast);
    }

    /**
     * A null message is logged and ignored. A VERIFY_SESSION code shows a fixed message whose OK
     * forgets the device and leaves. Any other code shows the message's toString and OK only
     * closes the dialog.
     */
    private void showBleErrorDialog(ErrorMessage bleErrorMessage) {
        if (bleErrorMessage == null) {
            Logger.warn("updateErrorMessageHost: bleErrorMessage is null");
            return;
        }
        Logger.warn("updateErrorMessageHost: %s", bleErrorMessage.toString());
        if (bleErrorMessage.getCode() == DeviceManager.VERIFY_SESSION) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.generic_error))
                    .setMessage(getString(R.string.sync_e_activity_verify_connection_error_message))
                    .setPositiveButton(getString(R.string.generic_dialog_ok), (dialog, which) -> onVerifyErrorConfirmed(dialog, which))
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.generic_error))
                    .setMessage(bleErrorMessage.toString())
                    .setPositiveButton(getString(R.string.generic_dialog_ok), (dialog, which) -> onBleErrorDismissed(dialog, which))
                    .show();
        }
    }

    /**
     * Besides enabling views, this swaps the battery bar between its active and inactive
     * drawables.
     */
    private void setControlsEnabled(boolean enabled) {
        binding.batteryBar.setProgressDrawable(ContextCompat.getDrawable(this, enabled ? R.drawable.battery_progress : R.drawable.battery_progress_inactive));
        binding.statusText.setEnabled(enabled);
        binding.deviceNameEdit.setEnabled(enabled);
        binding.userBitsText.setEnabled(enabled);
        // Level buttons stay disabled while the auto mic switch is on, even when the rest of the
        // controls are enabled.
        binding.outputLevelButtons.setEnabled(enabled && !binding.autoMicSwitch.isChecked());
        binding.autoMicSwitch.setEnabled(enabled);
        binding.framerateText.setEnabled(enabled);
        binding.autoPowerOffButtons.setEnabled(enabled);
        binding.autoPowerOffLabel.setEnabled(enabled);
        binding.levelLabel.setEnabled(enabled);
    }

    /**
     * CONNECTED enables the controls, CONNECTING disables them and toasts the name when one is
     * known, DISCONNECTED sets the disconnect result and finishes, and -1 only disables. Any other
     * value leaves the controls as they are, but the status colour is always refreshed afterwards.
     */
    private void onConnectionStateChanged(Integer connectionState) {
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                binding.statusText.setText(R.string.device_activity_connected);
                setControlsEnabled(true);
                break;

            case BluetoothProfile.STATE_CONNECTING:
                setControlsEnabled(false);
                binding.statusText.setText(R.string.device_activity_connecting);
                if (viewModel.deviceName().getValue() != null) {
                    Toast.makeText(this,
                            getString(
                                    R.string.device_activity_connecting_to_prefix,
                                    viewModel.deviceName() == null ? "" : viewModel.deviceName().getValue()
                            ),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                setControlsEnabled(false);
                // The result must be set before finish so the caller receives the canceled intent
                // with the device name.
                sendDisconnectResult();
                finish();
                break;

            case -1:
                setControlsEnabled(false);
                break;
        }
        // A missing sync value counts as not syncing.
        updateStatusColor(viewModel.isSyncActive().getValue() != null && viewModel.isSyncActive().getValue());
    }

    private void setAutoMic(boolean enabled) {
        viewModel.setAutoMic(enabled);
    }

    /**
     * Only device type 0 changes the layout (different icon, two labels hidden); other types keep
     * the default views.
     */
    private void onDeviceTypeChanged(Integer deviceType) {
        if (deviceType == 0) {
            binding.deviceIcon.setImageResource(R.drawable.arme_kurz);
            binding.levelLabel.setVisibility(View.GONE);
            binding.autoPowerOffLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Button index to hour code: 0 sends 2, 1 sends 4, 2 sends 8, 3 sends 12; keep in step with
     * updateAutoPowerOffButtons.
     */
    private void onAutoPowerOffSelected(int selection) {
        switch (selection) {
            case 0:
                setAutoPowerOff((byte) 2);
                break;
            case 1:
                setAutoPowerOff((byte) 4);
                break;
            case 2:
                setAutoPowerOff((byte) 8);
                break;
            case 3:
                setAutoPowerOff((byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * The icon resource depends on both the chosen icon type and the SYNC_E device type ordinal.
     */
    private void updateDeviceIcon(byte iconType) {
        binding.deviceIcon.setImageResource(DisplayUtils
                .getDeviceIcon(iconType, DeviceInfo.Type.BLE_DEVICE_TYPE_SYNC_E.ordinal()));
    }

    /**
     * Selection 0 sends level 1 and selection 1 sends level -1; any other index is logged and
     * nothing is sent.
     */
    private void onOutputLevelSelected(int selection) {
        int level;
        if (selection == 0 || selection == 1) {
            level = (selection == 0) ? 1 : -1;
        } else {
            Logger.warn("onClick: invalid selection");
            return;
        }

        viewModel.setOutputLevel(level);
    }

    private void setDeviceTitle(String deviceTitle) {
        binding.deviceTitleText.setText(deviceTitle);
    }

    /**
     * A null or 0 device type is refused with a log entry. The picker is shown through
     * getFragmentManager, unlike the userbits and wireless dialogs, which use
     * getSupportFragmentManager.
     */
    private void showDeviceIconDialog() {
        if (viewModel.deviceType().getValue() == null || viewModel.deviceType().getValue() == 0) {
            Logger.error("device icons are not supported for unknown connection type or usb connection");
            return;
        }
        DeviceIconDialogFragment.newInstance(DeviceInfo.ICON_TYPES).show(getFragmentManager(), "DeviceIconDialogFragment");
    }

    /**
     * The cursor is moved to the end after each programmatic update. The setText also passes
     * through the TextWatcher, so the name is sanitized as it arrives.
     */
    private void setDeviceNameText(String name) {
        binding.deviceNameEdit.setText(name);
        binding.deviceNameEdit.setSelection(binding.deviceNameEdit.getText().length());
    }

    /**
     * A submit is Search, Done or an Enter key-down, and it counts only when Shift is not held; a
     * null event, as sent for IME actions, counts as no Shift. On submit the name is renamed,
     * focus moves to focusTarget and the keyboard is hidden, and true consumes the action.
     * Otherwise false leaves the event to the default handling, e.g. Shift+Enter or an Enter
     * key-up with no Done or Search action.
     */
    private boolean handleEditorAction(int actionId, KeyEvent event) {
        boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH;

        boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;

        boolean isEnter = event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

        boolean isSubmit = isSearch || isDone || isEnter;
        boolean isNoShift = event == null || !event.isShiftPressed();

        if (isSubmit && isNoShift) {
            confirmDeviceName();
            binding.focusTarget.requestFocus();
            View currentFocus = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (currentFocus != null && imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            } else {
                Logger.error("could net request focus. view or inputManager is null");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows FrameRate's own toString; there is no formatting here.
     */
    private void setFramerateText(FrameRate framerate) {
        binding.framerateText.setText(framerate.toString());
    }

    /**
     * Acts only when the sanitizer changed the text: the filtered text replaces it and the cursor
     * goes to the end.
     */
    private void onDeviceNameChanged(String newName) {
        final String filteredText = viewModel.sanitizeDeviceName(newName);

        if (!newName.equals(filteredText)) {
            binding.deviceNameEdit.setText(filteredText);
            binding.deviceNameEdit.setSelection(binding.deviceNameEdit.getText().length());
            return;
        }
    }

    /**
     * Snaps the device level to one of two values. Anything up to 128 activates button 0 and
     * pushes 1 unless it is already 1, e.g. 128 becomes 1. Anything above 128 activates button 1
     * and pushes 255, e.g. 200 becomes 255. Matching values are not sent again.
     */
    private void updateOutputLevelButtons(int level) {
        if (level <= 128) {
            if (level != 1) {
                viewModel.setOutputLevel(1);
            }
            binding.outputLevelButtons.setActivatedButton(0);
        } else {
            if (level != 255) {
                viewModel.setOutputLevel(255);
            }
            binding.outputLevelButtons.setActivatedButton(1);
        }
    }

    /**
     * Colouring applies only in connection state 3: green for syncing, red otherwise. In any other
     * state, including null, the default primary text colour is used whatever syncActive says.
     */
    private void updateStatusColor(boolean syncActive) {
        int colorAttr;
        boolean isReady = viewModel.connectionState().getValue() != null
                && viewModel.connectionState().getValue() == 3;

        if (!isReady) {
            colorAttr = android.R.attr.textColorPrimary;
        } else {
            colorAttr = syncActive ? R.attr.textColorGreenMode : R.attr.textColorRedMode;
        }

        binding.statusText.setTextColor(App.resolveThemeColor(this, colorAttr));
    }

    /**
     * The dialog gets the current fps, or 30 while no frame rate is known.
     */
    private void showCustomTimecodeDialog() {
        FrameRate framerate = viewModel.framerate().getValue();
        TimecodeDialogFragment.newInstance(framerate == null ? 30 : framerate.getFps()).show(getFragmentManager(), "customTCDialog");
    }

    /**
     * Controls start disabled unless the connection state is already 3. The screen is locked to
     * portrait unless the device type is 0, so only type 0 can reach the landscape branch of
     * setupListeners. The soft keyboard is kept hidden on entry.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void setupWindow() {
        if (viewModel == null
                || viewModel.connectionState().getValue() == null
                || viewModel.connectionState().getValue() != 3) {
            setControlsEnabled(false);
        }

        if (viewModel == null || viewModel.deviceType().getValue() == null || viewModel.deviceType().getValue() != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The raw user bits value is formatted by UserBits.format.
     */
    private void setUserBitsText(UserBits userBits) {
        binding.userBitsText.setText(UserBits.format(userBits.getValue()));
    }

    private void onAutoMicChanged(CompoundButton switchButton, boolean isChecked) {
        setAutoMic(isChecked);
    }

    private void onFramerateButtonClick(View view) {
        showFramerateDialog();
    }

    private void onUserbitsButtonClick(View view) {
        showUserbitsDialog();
    }

    private void onAutoPowerOffClick(View view, int index) {
        onAutoPowerOffSelected(index);
    }

    private void onOutputLevelClick(View view, int index) {
        onOutputLevelSelected(index);
    }

    private void onIconClick(View view) {
        showDeviceIconDialog();
    }

    private void onCustomTimecodeClick(View view) {
        showCustomTimecodeDialog();
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return handleEditorAction(actionId, event);
    }

    /**
     * Each frame rate button maps to (code, NTSC, drop frame): 23.98 = (24, true, false), 24 =
     * (24, false, false), 25 = (25, false, false), 29.97 = (30, true, false), 29.97 DF = (30,
     * true, true), 30 = (30, false, false). The picker is dismissed after the call; a confirmation
     * dialog it may open is separate and stays up.
     */
    private void onFramerate23_98Selected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 24, true, false);
        dialog.dismiss();
    }

    private void onFramerate24Selected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 24, false, false);
        dialog.dismiss();
    }

    private void onFramerate25Selected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 25, false, false);
        dialog.dismiss();
    }

    private void onFramerate29_97Selected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 30, true, false);
        dialog.dismiss();
    }

    private void onFramerate29_97DfSelected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 30, true, true);
        dialog.dismiss();
    }

    private void onFramerate30Selected(AlertDialog dialog, View v) {
        setFramerateWithConfirm((byte) 30, false, false);
        dialog.dismiss();
    }

    private static void onFramerateDialogCancel(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Removes the stored device by address, then goes through onBackPressed, which sets the
     * disconnect result, releases the view model and finishes.
     */
    private void onForgetDeviceConfirmed(DialogInterface dialog, int which) {
        DeviceDatabase.getInstance().removeDevice(viewModel.deviceAddress().getValue());
        onBackPressed();
    }

    private void onFramerateChangeConfirmed(byte framerateCode, boolean isNtsc, boolean isDropFrame, DialogInterface dialog, int which) {
        viewModel.changeFramerate(framerateCode, isNtsc, isDropFrame);
    }

    /**
     * Passes the same flag the dialog was opened with.
     */
    private void onAutoMicRestartConfirmed(Boolean autoMicRestartRequired, DialogInterface dialog, int which) {
        viewModel.confirmAutoMicRestart(autoMicRestartRequired);
    }

    /**
     * Reverts the switch without changing the device, since the restart was not confirmed.
     */
    private void onAutoMicRestartCancelled(Boolean autoMicRestartRequired, DialogInterface dialog, int which) {
        setAutoMicCheckedSilently(!autoMicRestartRequired);
    }

    private void onAutoMicRestartDismissed(Boolean autoMicRestartRequired, DialogInterface dialog) {
        setAutoMicCheckedSilently(!autoMicRestartRequired);
    }

    private static void onFirmwareDoNotShowAgain(FirmwareInfo firmwareUpdateInfo, DialogInterface dialog, int which) {
        firmwareUpdateInfo.suppressPrompt();
    }

    private void onTimecodeWarningConfirmed(DialogInterface dialog, int which) {
        viewModel.acceptTimecodeWarning();
        dialog.dismiss();
    }

    private static void onTimecodeWarningCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The device is removed only when an address is known; the screen always ends with the
     * canceled disconnect result.
     */
    private void onVerifyErrorConfirmed(DialogInterface dialog, int which) {
        if (viewModel.deviceAddress().getValue() != null) {
            DeviceDatabase.getInstance().removeDevice(viewModel.deviceAddress().getValue());
        }
        sendDisconnectResult();
        finish();
    }

    private static void onBleErrorDismissed(DialogInterface dialog, int which) {
    }

    private static void onFirmwareTooOldDismissed(DialogInterface dialog, int which) {
    }

    /**
     * Only a cancel (back or tapping outside) closes the screen; the OK button just closes the
     * dialog.
     */
    private void onFirmwareTooOldCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * The text sent here has already been sanitized by the TextWatcher.
     */
    private void confirmDeviceName() {
        Logger.info("device name confirmed, changing it to %s", binding.deviceNameEdit.getText().toString());
        viewModel.renameDevice(binding.deviceNameEdit.getText().toString());
    }

    private void finishWithResult(Intent result) {
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Unlike updateAutoMicSwitch, the level buttons are touched only when the switch actually
     * flips. On, they are disabled; off, they are enabled again.
     */
    private void setAutoMicCheckedSilently(boolean checked) {
        if(binding.autoMicSwitch.isChecked() != checked) {
            binding.autoMicSwitch.setCheckedSilently(checked);
            binding.outputLevelButtons.setEnabled(!checked);
        }
    }

    /**
     * The int is narrowed to byte, so values above 127 wrap, e.g. 200 becomes -56.
     */
    @Override
    public void onIconSelected(int resourceId) {
        viewModel.selectDeviceIcon((byte) resourceId);
    }

    /**
     * Sets, but does not finish with, a canceled result whose extra holds the current name. The
     * null check is on the LiveData, so the extra can still be null when no name has been posted.
     * Callers call finish or super.onBackPressed themselves.
     */
    void sendDisconnectResult() {
        Intent resultIntent = new Intent("intent.action.disconnect");
        resultIntent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME",
                viewModel.deviceName() != null ? viewModel.deviceName().getValue() : "");
        setResult(RESULT_CANCELED, resultIntent);
    }

    /**
     * The progress drawable is always reset to the active one, which replaces the inactive
     * drawable setControlsEnabled(false) may have set.
     */
    public void onBatteryChanged(BatteryInfo batteryInfo) {
        binding.batteryBar.setProgress(batteryInfo.getPercent());
        binding.batteryLabel.setText(batteryInfo.toString());
        binding.batteryBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress));
    }

    /**
     * Does nothing but log while the frame rate is unknown. The button for the current rate is
     * disabled and activated so it cannot be picked again, e.g. fps 30 with NTSC and drop frame
     * marks the 29.97 DF button. An fps other than 24, 25 or 30 marks none. Listeners are attached
     * after show, using the created dialog so each handler can dismiss it.
     */
    public void showFramerateDialog() {
        if (viewModel.framerate().getValue() == null) {
            Logger.warn("framerate must be provided");
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_framerate_select, null);
        dialogBuilder.setView(contentView);
        Button button23_98 = contentView.findViewById(R.id.frameRate23_98FPS);
        Button button24 = contentView.findViewById(R.id.frameRate24_00FPS);
        Button button25 = contentView.findViewById(R.id.frameRate25_00FPS);
        Button button29_97 = contentView.findViewById(R.id.frameRate29_97FPS);
        Button button29_97df = contentView.findViewById(R.id.frameRate29_97FPS_DF);
        Button button30 = contentView.findViewById(R.id.frameRate30_00FPS);
        Button buttonCancel = contentView.findViewById(R.id.dialogCancelButton);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        FrameRate framerate = viewModel.framerate().getValue();
        switch (framerate.getFps()) {
            case 24:
                if (framerate.isNtsc()) {
                    button23_98.setEnabled(false);
                    button23_98.setActivated(true);
                } else {
                    button24.setEnabled(false);
                    button24.setActivated(true);
                }
                break;
            case 25:
                button25.setEnabled(false);
                button25.setActivated(true);
                break;
            case 30:
                if (framerate.isNtsc() && !framerate.isDropFrame()) {
                    button29_97.setEnabled(false);
                    button29_97.setActivated(true);
                } else if (framerate.isNtsc() && framerate.isDropFrame()) {
                    button29_97df.setEnabled(false);
                    button29_97df.setActivated(true);
                } else {
                    button30.setEnabled(false);
                    button30.setActivated(true);
                }
                break;
        }

        button23_98.setOnClickListener(v -> onFramerate23_98Selected(dialog, v));
        button24.setOnClickListener(v -> onFramerate24Selected(dialog, v));
        button25.setOnClickListener(v -> onFramerate25Selected(dialog, v));
        button29_97.setOnClickListener(v -> onFramerate29_97Selected(dialog, v));
        button29_97df.setOnClickListener(v -> onFramerate29_97DfSelected(dialog, v));
        button30.setOnClickListener(v -> onFramerate30Selected(dialog, v));
        buttonCancel.setOnClickListener(v -> onFramerateDialogCancel(dialog, v));
    }

    public void setStatusText(String newStatus) {
        binding.statusText.setText(newStatus);
    }

    /**
     * A new fragment is made for each call; it talks to the device on its own, and nothing here
     * reads its result.
     */
    public void showUserbitsDialog() {
        userbitsDialog = new UserbitsDialogFragment();
        userbitsDialog.show(getSupportFragmentManager(), "userbitsDialog");
    }

    /**
     * OK only closes the dialog; cancelling it ends the screen through onFirmwareTooOldCancelled.
     */
    public void showFirmwareTooOldDialog(boolean usbTentacleFirmwareTooOld) {
        Logger.error("Firmware too old");
        new AlertDialog.Builder(this)
                .setTitle(R.string.sync_e_activity_usb_tentacle_firmware_too_old_dialog_title)
                .setMessage(R.string.sync_e_activity_usb_tentacle_firmware_too_old_dialog_message)
                .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> onFirmwareTooOldDismissed(dialog, which))
                .setOnCancelListener(dialog -> onFirmwareTooOldCancelled(dialog))
                .show();

    }

    /**
     * The result is set and the view model released before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        sendDisconnectResult();
        viewModel.release();
        super.onBackPressed();
    }

    /**
     * The order matters: binding and content view first, then the view model and its observers. A
     * null intent returns early, skipping handleIntent, setupWindow and setupListeners. The view
     * model outlives configuration changes, so the launch intent is handled only on a fresh start,
     * not after a rotation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SyncEBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(SyncEViewModel.class);
        observeViewModel();

        if (getIntent() == null) {
            Logger.warn("intent is null");
            return;
        }

        if (savedInstanceState != null) {
            recreatedDueToConfigChange = savedInstanceState.getBoolean("RECREATE_DUE_TO_CONFIGURATION_CHANGE", false);
            Logger.info("recreated due to config change? %b", recreatedDueToConfigChange);
        }

        if (!recreatedDueToConfigChange) {
            viewModel.handleIntent(getIntent());
        }
        setupWindow();
        setupListeners();
    }

    @Override
    protected void onPause() {
        // Pauses the view model on every pause, including those around configuration changes.
        viewModel.pause();
        super.onPause();
    }

    /**
     * Needs a known device address. The confirm button forgets the device and leaves the screen;
     * cancel does nothing.
     */
    public void onRemoveTentacleButtonClick(View view) {
        if (viewModel.deviceAddress().getValue() == null) {
            Logger.warn("no device address provided. can not remove");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.generic_dialog_are_you_sure)
                .setMessage(R.string.dialog_remove_device_message)
                .setPositiveButton(R.string.dialog_remove_device_remove_button, (dialog, which) -> onForgetDeviceConfirmed(dialog, which))
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // isChangingConfigurations is true only while this instance is being torn down for a
        // configuration change, so a process restore reads false and handles the intent again.
        outState.putBoolean("RECREATE_DUE_TO_CONFIGURATION_CHANGE", isChangingConfigurations());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first onStart of an instance recreated after a configuration change skips
        // start(); a later one (back from the background, after stop()) starts it again.
        if (!recreatedDueToConfigChange) {
            viewModel.start();
        }
        // Cleared so a later onStart of this instance, after a real stop, calls start() again.
        recreatedDueToConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped during rotation, matching the start() that onStart skips after the recreate, so
        // the view model's work keeps running across it.
        if (!isChangingConfigurations()) {
            viewModel.stop();
        }
    }

    /**
     * The custom timecode dialog's "set": the device takes the timecode, and with delay (the RTC
     * box) its clock that time too.
     */
    @Override
    public void startSync(byte[] buffer, boolean delay) {
        viewModel.setTimecode(buffer, delay);
    }

    /** The custom timecode dialog's "phone time": the view model warns before it is set. */
    @Override
    public void showSyncWarning() {
        viewModel.setPhoneTime();
    }

    public void onWirelessMasterSyncButtonClick(View view) {
        // The wireless master sync dialog is shown with no arguments and reports nothing back to
        // this activity.
        new WirelessMasterSyncDialogFragment().show(getSupportFragmentManager(), "wireless_master_sync_dialog");
    }
}
