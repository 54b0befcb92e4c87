/*
 * Shows the status screen for one connected device and relays the user's actions on it to a
 * TrackEActivityViewModel. onCreate inflates the binding, sets up a tab pager and a reusable reset
 * dialog, then gets the view model and subscribes handlers to its LiveData, and only then passes
 * it the launching intent. Most screen changes arrive through those observers, which set text,
 * icons and enabled state or open dialogs and toasts. Taps, long presses and dialog buttons call
 * back into the view model. Before finishing on back or on disconnect, the activity sets a
 * RESULT_CANCELED result that carries the device name.
 */
package com.garvaren.android.setup.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.view.LevelMeterView;
import com.garvaren.android.setup.view.MultiButton;
import com.garvaren.android.setup.viewmodel.TrackEActivityViewModel;

import java.util.Locale;

import util.AppInfo;
import core.FirmwareInfo;

import model.ErrorMessage;
import model.ErrorStatus;
import model.FirmwareVersion;
import model.MeterReading;
import model.SdCardStatus;

import logging.Logger;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import device.ConnectionState;
import device.DeviceInfo;
import device.DeviceManager;
import display.DisplayUtils;
import adapter.TrackEPagerAdapter;
import databinding.ActivityTrackEBinding;

/**
 * Implements the icon dialog's Listener, so a choice made in the dialog opened by
 * showDeviceIconDialog comes back through onIconSelected.
 */
public class TrackEActivity extends AppCompatActivity implements DeviceIconDialogFragment.Listener {

    /**
     * Assigned in onCreate after setupViewPager. The tab listener and dialog buttons created there
     * read it only when they fire, not while they are built.
     */
    private TrackEActivityViewModel viewModel;
    private ActivityTrackEBinding binding;

    /**
     * Built once in setupViewPager and reused by showStatusDialog, which only replaces its message
     * before showing it again.
     */
    private AlertDialog audioEngineResetDialog;
    /**
     * Holds the last SD card dialog built by showSdCardDialog, which checks whether it is still
     * showing to decide which dialog to open next.
     */
    AlertDialog sdCardDialog;
    /**
     * showMessage updates this dialog's text only when it is non-null; this class never assigns
     * it.
     */
    AlertDialog messageDialog;

    /**
     * Called last in onCreate, once viewModel exists, because the long-click handler calls the
     * view model directly.
     */
    private void bindListeners() {
        binding.deviceIcon.setOnClickListener(this::onDeviceIconClick);
        binding.monitorButton.setOnCheckedChangeListener(this::onMonitorCheckedChange);
        binding.monitorButton.setOnLongClickListener(this::onMonitorLongClick);
    }

    /**
     * Every observer is bound to this activity's lifecycle, so updates reach these methods only
     * while the activity is active.
     */
    private void observeViewModel() {
        viewModel.getTimecode().observe(this, this::updateTimecode);
        viewModel.getDeviceName().observe(this, this::updateDeviceName);
        // The icon is narrowed with byteValue before it is drawn, so the observed value must be
        // non-null.
        viewModel.getDeviceIcon().observe(this, icon -> updateDeviceIcon(icon.byteValue()));
        viewModel.getBatteryInfo().observe(this, this::updateLevel);
        viewModel.getStatusByte().observe(this, status -> updateStateText(status));
        viewModel.getRecordingState().observe(this, this::onRecordingChanged);
        // getActivityStarted has a second observer further down that drives the lock state. This
        // one reaches an empty method.
        viewModel.getActivityStarted().observe(this, this::onActivityFlagChanged);
        viewModel.getHostError().observe(this, this::showHostError);
        viewModel.getBluetoothError().observe(this, this::showBluetoothError);
        viewModel.getConnectionStateValue().observe(this, state -> updateConnectionState(state.intValue()));
        viewModel.getFileTypeButton().observe(this, this::updateFormat);
        viewModel.getLowCutButton().observe(this, this::updateLowCut);
        viewModel.getLimiterButton().observe(this, this::updateLimiter);
        viewModel.getLevelMeter().observe(this, this::updateLevelMeter);
        viewModel.getAudioEngineStatus().observe(this, this::showStatusDialog);
        viewModel.getL2capConnectionState().observe(this, this::updateMonitorState);
        viewModel.getMonitoringWarning().observe(this, this::showMonitorWarning);
        viewModel.getStartBitrate().observe(this, this::updateBitrate);
        viewModel.getBufferUnderruns().observe(this, this::flashTimecode);
        viewModel.getAutoStartMonitoring().observe(this, this::updateMonitorIcon);
        viewModel.getProximityStateFlag().observe(this, this::updateAutoStartLock);
        viewModel.getSdCardStatus().observe(this, this::showSdCardDialog);
        // This observer on getActivityStarted does the work: true locks the screen and false
        // unlocks it, through setLocked.
        viewModel.getActivityStarted().observe(this, this::updateLockState);
        viewModel.getDeviceNameInput().observe(this, this::showMessage);
        viewModel.getFirmwareInfo().observe(this, this::showFirmwareUpdateDialog);
        viewModel.getMonitoringMode().observe(this, this::showMonitoringModeToast);
        viewModel.getProximityReading().observe(this, this::showConnectionError);
    }

    /**
     * Maps pager positions to header icons: 0 gives record, 1 gives play and 2 gives settings. Any
     * other position gets the empty drawable, so an extra tab shows no icon.
     */
    private int getTabIcon(int position) {
        switch (position) {
            case 0:
                return R.drawable.icon_header_record;
            case 1:
                return R.drawable.icon_header_play;
            case 2:
                return R.drawable.icon_header_settings;
            default:
                return R.drawable.empty;
        }
    }

    private void setupViewPager() {
        binding.pager.setAdapter(new TrackEPagerAdapter(this));
        // Swiping is turned off, so pages change only when the user taps a tab.
        binding.pager.setUserInputEnabled(false);
        // Keeps up to three pages on each side of the current page created, so their state
        // survives tab switches.
        binding.pager.setOffscreenPageLimit(3);

        // The mediator calls configureTab for each tab it creates, which sets the icon from
        // getTabIcon.
        new TabLayoutMediator(binding.tabLayout, binding.pager, (tab, position) -> configureTab(tab, position)
        ).attach();

        // Added after attach(), so only selections made later are forwarded to setSelectedTab.
        // Tabs are selected only by tapping, because swiping is disabled below.
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewModel.setSelectedTab(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The dialog cannot be cancelled, so the user has to pick reset, which calls
        // resetAudioEngineStatus, or cancel, which disconnects.
        audioEngineResetDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.generic_error))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.generic_reset), (dialog, which) -> onResetConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.generic_dialog_cancel), (dialog, which) -> onResetCancelled(dialog, which))
                .create();
    }

    private void onDeviceIconClick(View view) {
        showDeviceIconDialog();
    }

    private void onMonitorCheckedChange(View v, boolean isChecked) {
        onMonitorToggled(isChecked);
    }

    /**
     * Returning true consumes the long press. The haptic pulse confirms that the earpiece
     * monitoring toggle was sent to the view model.
     */
    private boolean onMonitorLongClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        viewModel.toggleEarpieceMonitoring();
        return true;
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setIcon(getTabIcon(position));
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        viewModel.resetAudioEngineStatus();
    }

    private void onResetCancelled(DialogInterface dialog, int which) {
        viewModel.disconnect();
    }

    /**
     * Static because it needs only the FirmwareInfo captured by the dialog. suppressPrompt is
     * called on that object.
     */
    private static void onFirmwareIgnored(FirmwareInfo info, DialogInterface dialog, int which) {
        info.suppressPrompt();
    }

    /**
     * Acknowledging the session-verification error removes the connected device in the view model.
     */
    private void onConnectionErrorAcknowledged(DialogInterface dialog, int which) {
        viewModel.removeConnectedDevice();
    }

    /**
     * Empty on purpose: the OK button only closes the dialog.
     */
    private static void onErrorDialogDismissed(DialogInterface dialog, int which) {}

    private static void onHostErrorDismissed(DialogInterface dialog, int which) {}

    /**
     * The improperly-formatted SD card dialog and the legacy-firmware dialog both answer OK with a
     * device reset.
     */
    private void onImproperFormatAcknowledged(DialogInterface dialog, int which) {
        viewModel.sendDeviceReset();
    }

    private void onLegacyFormatAcknowledged(DialogInterface dialog, int which) {
        viewModel.sendDeviceReset();
    }

    /**
     * Locking disables every view under the root. It hides the pager with INVISIBLE, so its layout
     * space is kept. lockedView is shown only while locked, unlockedView only while unlocked.
     */
    private void setLocked(boolean locked) {
        Logger.d("lockView: %s", locked);
        AppInfo.setViewEnabled(binding.getRoot(), !locked);
        binding.pager.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        binding.lockedView.setVisibility(locked ? View.VISIBLE : View.GONE);
        binding.unlockedView.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

    private void showDeviceIconDialog() {
        // Uses the platform fragment manager. The icon the user picks comes back through
        // onIconSelected.
        DeviceIconDialogFragment.newInstance(DeviceInfo.ICON_TYPES).show(getFragmentManager(), "DeviceIconDialogFragment");
    }

    @Override
    public void onIconSelected(int icon) {
        // Narrowing to byte wraps values above 127. For example, 200 becomes -56.
        viewModel.setDeviceIcon((byte) icon);
    }

    /**
     * Has four branches. Firmware too old: shows a dialog. Auto-start state unknown: only logs.
     * Auto-start off: asks for the connection. Auto-start on: shows an earpiece-mode hint. Every
     * branch except the auto-start-off one falls through to uncheck the button at the end.
     */
    private void onMonitorToggled(boolean isChecked) {
        final AlertDialog.Builder builder;

        if (!viewModel.isFirmwareSupported()) {
            FirmwareVersion version = viewModel.getFirmwareVersion().getValue();
            // Logs "undefined" when the view model has not yet published a firmware version.
            String current = version != null ? version.getVersionName() : "undefined";
            Logger.w("firmware too old for monitoring. Needed: %s Current %s", DeviceInfo.MIN_FIRMWARE_VERSION, current);

            builder = new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.track_e_activity_monitoring_firmware_too_old_title));
            builder.setMessage(this.getString(R.string.track_e_activity_monitoring_firmware_too_old_message))
                    .setPositiveButton(this.getString(R.string.generic_dialog_ok), null)
                    .show();

        } else if (viewModel.getAutoStartMonitoring().getValue() == null) {
            Logger.e("can not determine autoStart state. will not trigger anything here");

        } else if (!viewModel.getAutoStartMonitoring().getValue()) {
            // Only in this branch can the button stay checked, and only when setConnectionActive
            // accepts the request. A refusal unchecks it, and unchecking the button also passes
            // false here.
            if (!viewModel.setConnectionActive(isChecked)) {
                binding.monitorButton.setCheckedSilently(false);
            }
            return;

        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.track_e_activity_monitoring_earpiece_mode_click_title));
            builder.setMessage(this.getString(R.string.track_e_activity_monitoring_earpiece_mode_click_message))
                    .setPositiveButton(this.getString(R.string.generic_dialog_ok), null)
                    .show();
        }
        binding.monitorButton.setCheckedSilently(false);
    }

    /**
     * Pads the code to at least two hex digits. For example, 10 shows as 0x0A and 300 shows as
     * 0x12C.
     */
    private void showConnectionError(Integer errorType) {
        Toast.makeText(
                this,
                String.format("%s: 0x%02X", getString(R.string.error_message_connection_error_type), errorType),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * OK just closes the dialog. The negative button calls suppressPrompt on this same
     * FirmwareInfo.
     */
    private void showFirmwareUpdateDialog(FirmwareInfo info) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_activity_firmware_update_dialog_title)
                .setMessage(this.getString(R.string.device_activity_firmware_update_message, info.getCurrentVersion(), info.getLatestVersion()))
                .setPositiveButton(this.getString(R.string.generic_dialog_ok), null)
                .setNegativeButton(this.getString(R.string.generic_do_not_show_again), (dialog, which) -> onFirmwareIgnored(info, dialog, which))
                .show();
    }

    /**
     * Only the two known modes produce a toast. Any other mode is logged and nothing is shown.
     */
    private void showMonitoringModeToast(TrackEActivityViewModel.MonitoringMode mode) {
        int resource;
        switch (mode) {
            case DEFAULT_MONITORING:
                resource = R.string.track_e_activity_monitoring_long_click_loudspeaker_monitoring_mode_activated;
                break;
            case EARPIECE_MONITORING:
                resource = R.string.track_e_activity_monitoring_long_click_earpiece_monitoring_mode_activated;
                break;
            default:
                Logger.w("unknown monitoring mode");
                return;
        }

        Toast.makeText(this, this.getString(resource), Toast.LENGTH_SHORT).show();
    }

    //=============================================================================================
    // ViewModel Event Observers
    //=============================================================================================

    private void updateFormat(MultiButton.ButtonState buttonState) {
        // A null index leaves both the icon and the meter unchanged. Index 0 shows the float icon,
        // and any other index shows the 24-bit icon.
        if (buttonState.activatedButton != null) {
            binding.formatIcon.setImageResource(buttonState.activatedButton == 0 ?
                    R.drawable.icon_audio_configuration_float_on :
                    R.drawable.icon_audio_configuration_24_bit_on);
            // The meter's format is reset only when the index differs from its current byte
            // format, so a repeated value does not reconfigure it.
            if (buttonState.activatedButton.byteValue() != binding.levelMeter.getFormat()) {
                binding.levelMeter.setFormat(buttonState.activatedButton.byteValue());
            }
        }
    }

    private void showStatusDialog(ErrorStatus errorStatus) {
        // Statuses that are not errors are ignored. An error reuses the single reset dialog with
        // the status text as its message.
        if (errorStatus.isError()) {
            audioEngineResetDialog.setMessage(errorStatus.toString());
            audioEngineResetDialog.show();
        }
    }

    private void updateLevel(MeterReading meterReading) {
        // Formats with the default locale, so 75 shows as "75%". The same percent and the charging
        // flag choose the battery icon.
        binding.percentText.setText(String.format(Locale.getDefault(), "%d%%", meterReading.getPercent()));
        binding.levelIcon.setImageResource(DisplayUtils.getLevelIcon(meterReading.getPercent(), meterReading.isCharging()));
    }

    /**
     * Joins the localized prefix and the timecode with one space.
     */
    private void updateTimecode(String timecode) {
        String prefix = getString(R.string.generic_prefix_timecode);
        binding.statusText.setText(
                String.format("%s %s", prefix, timecode)
        );
    }

    /**
     * Sets the result that the caller receives after finish. It is called on back and for
     * connection states 0 and -1.
     */
    void sendDisconnectResult() {
        Intent resultIntent = new Intent("intent.action.disconnect");
        resultIntent.putExtra(
                "com.garvaren.android.setup.TENTACLE_DEVICE_NAME",
                (viewModel.getDeviceName() != null) ? viewModel.getDeviceName().getValue() : ""
        );

        setResult(RESULT_CANCELED, resultIntent);
    }

    private void updateConnectionState(int connectionState) {
        Logger.d("updateConnectionState: %s", ConnectionState.describe(connectionState));
        // State 0 first disables the whole view tree and then falls through to -1. Both of these
        // set the disconnect result and finish.
        switch (connectionState) {
            case 0:
                AppInfo.setViewEnabled(binding.getRoot(), false);
                // falls through
            case -1:
                sendDisconnectResult();
                finish();
                break;

            case 1:
                binding.statusText.setText(getString(R.string.device_activity_connecting));
                String msg = getString(R.string.device_activity_connecting_to_prefix,
                        viewModel.getDeviceName().getValue());
                // Uses the application context for the toast. The message inserts the current
                // device name.
                Toast.makeText(App.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                // State 2 falls into default, which only breaks. Values not listed change nothing.
                binding.statusText.setText(getString(R.string.device_activity_connected));
            default:
                break;
        }
    }

    private void updateDeviceIcon(byte iconType) {
        // The icon depends on both the chosen icon type and the TRACK_E device type ordinal.
        binding.deviceIcon.setImageResource(DisplayUtils.getDeviceIcon(iconType, DeviceInfo.Type.BLE_DEVICE_TYPE_TRACK_E.ordinal()));
    }

    private void updateDeviceName(String deviceName) {
        binding.deviceNameText.setText(deviceName);
    }

    private void updateStateText(int status) {
        binding.stateText.setText(DisplayUtils.getStateText(status));
        // Status 4 colors the text with the theme's recording color. Every other status uses the
        // theme's normal text color.
        binding.stateText.setTextColor(App.resolveThemeColor(
                this,
                status == 4 ? R.attr.colorRecording : android.R.attr.textColor
        ));
    }

    private void showBluetoothError(ErrorMessage errorMessage) {
        if (errorMessage == null) {
            Logger.e("updateErrorMessageBT: errorMessage is null");
            return;
        }

        AlertDialog alertDialog;
        final AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(this);

        // The VERIFY_SESSION code gets a fixed message whose OK removes the device. Any other code
        // shows the error's own text, and its OK only closes the dialog.
        if (errorMessage.getCode() == DeviceManager.VERIFY_SESSION) {
            errorAlertBuilder.setTitle(this.getString(R.string.generic_error));
            errorAlertBuilder.setMessage(this.getString(R.string.sync_e_activity_verify_connection_error_message));
            errorAlertBuilder.setPositiveButton(this.getString(R.string.generic_dialog_ok), (dialog, which) -> onConnectionErrorAcknowledged(dialog, which));
            alertDialog = errorAlertBuilder.create();

        } else {
            Logger.e("updateErrorMessage: an unknown error occurred: %s", errorMessage.toString());

            errorAlertBuilder.setTitle(this.getString(R.string.generic_error));
            errorAlertBuilder.setMessage(errorMessage.toString());
            errorAlertBuilder.setPositiveButton(this.getString(R.string.generic_dialog_ok), (dialog, which) -> onErrorDialogDismissed(dialog, which));
            alertDialog = errorAlertBuilder.create();
        }
        alertDialog.show();
    }

    private void showHostError(ErrorMessage errorMessage) {
        if (errorMessage == null) {
            Logger.e("updateErrorMessageHost: errorMessage is null");
            return;
        }

        Logger.e("updateErrorMessageHost: %s", errorMessage.toString());
        final AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(this);
        errorAlertBuilder.setTitle(this.getString(R.string.generic_error));
        errorAlertBuilder.setMessage(errorMessage.toString());
        errorAlertBuilder.setPositiveButton(
                this.getString(R.string.generic_dialog_ok),
                (dialog, which) -> onHostErrorDismissed(dialog, which)
        );
        errorAlertBuilder.create().show();
    }

    private void updateLockState(Boolean locked) {
        setLocked(locked);
    }

    /**
     * State 2 checks the button and 0 unchecks it. State 1 leaves it as it is, and anything else
     * is only logged.
     */
    private void updateMonitorState(Integer state) {
        switch (state) {
            case 2:
                binding.monitorButton.setCheckedSilently(true);
                break;

            case 1:
                break;

            case 0:
                binding.monitorButton.setCheckedSilently(false);
                break;

            default:
                Logger.d("unknown state: %d", state);
        }
    }

    private void updateLevelMeter(LevelMeterView.LevelData levelData) {
        // While the selected tab index is 1, incoming data is ignored and the meter is held at its
        // minimum.
        if (viewModel.getSelectedTab().getValue() != null && viewModel.getSelectedTab().getValue() == 1) {
            // While tab index 1 is selected, setLevel pins the meter to its own minimum instead of
            // drawing the incoming levels.
            binding.levelMeter.setLevel(binding.levelMeter.getLevelMin());
        } else {
            binding.levelMeter.setData(levelData);
        }
    }

    private void updateLimiter(MultiButton.ButtonState buttonState) {
        // Shows the on icon only when enabled is TRUE and the active index is 1. A null in either
        // field counts as off, and enabled with index 0 also shows off.
        boolean active = buttonState.enabled != null && buttonState.enabled && buttonState.activatedButton != null && buttonState.activatedButton == 1;
        binding.limiterIcon.setImageResource(active ? R.drawable.icon_limiter_on : R.drawable.icon_limiter_off);
    }

    private void updateLowCut(MultiButton.ButtonState buttonState) {
        // Index 1 shows the low-cut on icon and any other index shows off. A null index leaves the
        // icon as it is.
        if (buttonState.activatedButton != null) {
            binding.lowCutIcon.setImageResource(buttonState.activatedButton == 1 ?
                    R.drawable.icon_low_cut_on :
                    R.drawable.icon_low_cut_off);
        }
    }

    private void updateAutoStartLock(Boolean lockState) {
        // The proximity flag affects the screen only while auto-start monitoring is true. Then a
        // true flag disables the whole view tree and a false flag enables it again.
        if (viewModel.getAutoStartMonitoring().getValue() != null && viewModel.getAutoStartMonitoring().getValue()) {
            AppInfo.setViewEnabled(binding.getRoot(), !lockState);
        }
    }

    private void updateMonitorIcon(Boolean useEarpiece) {
        // True shows the earpiece icon and false the loudspeaker icon. The same flag makes
        // onMonitorToggled show a hint instead of connecting.
        binding.monitorButton.setImageResource(useEarpiece ?
                R.drawable.icon_monitoring_earpiece : R.drawable.icon_monitoring);
    }

    private void updateBitrate(Integer bitrate) {
        // Formats with the default locale, for example 128 becomes "128 kBit/s".
        binding.bitrateText.setText(String.format(Locale.getDefault(), "%d kBit/s", bitrate));
    }

    private void flashTimecode(Integer underruns) {
        // A count of 0 is not flashed.
        if (underruns == 0) return;

        binding.flashView.setVisibility(View.VISIBLE);
        // Shows the flash view for one second, then hides it in onFinish. Each nonzero value
        // starts its own timer, so a later value can be cut short when an earlier timer hides the
        // view.
        new CountDownTimer(1000, 500) {
            @Override
            public void onFinish() {
                binding.flashView.setVisibility(View.GONE);
            }
            @Override
            public void onTick(long millisUntilFinished) {}
        }.start();
    }

    private void showMonitorWarning(Integer warningParam) {
        int state = warningParam;
        // A value of 0 means no warning. Any other value first unchecks the monitor button and
        // then shows an error dialog.
        if (state == 0) {
            return;
        }
        binding.monitorButton.setCheckedSilently(false);

        final String msg;

        switch (state) {
            case 1:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_bandwidth_too_small_message);
                break;

            case 2:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_audio_device_not_available_message);
                break;

            case 3:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_audio_device_disconnected_message);
                break;

            case 4:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_audio_engine_error_message);
                break;

            case 5:
                // Code 5 inserts the app version into the message.
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_version_too_low_message, AppInfo.getAppVersion());
                break;

            case 6:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_already_connected_error_message);
                break;

            case 8:
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_security_exception_error_message);
                break;

            default:
                // Codes not listed here, such as 7 or 9, show the generic message with the raw
                // number inserted.
                msg = this.getString(R.string.track_e_activity_monitoring_warning_dialog_unknown_error_message, warningParam);
                break;
        }

        // Not stored in audioEngineResetDialog, which keeps the audio-engine reset dialog for showStatusDialog.
        new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.generic_error))
                .setMessage(msg)
                .setPositiveButton(this.getString(R.string.generic_dialog_ok), null)
                .show();
    }

    private void showMessage(String msg) {
        if (messageDialog != null) {
            messageDialog.setMessage((msg));
        }
    }

    /**
     * The device icon can't be tapped while recording is true.
     */
    private void onRecordingChanged(Boolean recording) {
        binding.deviceIcon.setEnabled(!recording);
    }

    private void showSdCardDialog(SdCardStatus sdCardStatus) {
        // Whether an SD card dialog is still showing decides which dialog opens next. A status
        // without a card opens nothing in either case.
        if (sdCardDialog != null && sdCardDialog.isShowing()) {
            if (!sdCardStatus.isPresent()) {
                return;
            }

            // While an earlier SD card dialog is showing, any status with a card opens the
            // improperly-formatted dialog, whatever the legacy flag says, and the field then
            // points to the new dialog.
            sdCardDialog = new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.track_e_activity_sd_card_improperly_formatted_title))
                    .setMessage(this.getString(R.string.track_e_activity_sd_card_improperly_formatted_message))
                    .setPositiveButton(this.getString(R.string.generic_dialog_ok), (dialog, which) -> onImproperFormatAcknowledged(dialog, which))
                    .show();
        } else {
            // With no SD card dialog showing, a dialog opens only when a card is present and was
            // formatted with legacy firmware.
            if (!sdCardStatus.isPresent() || !sdCardStatus.isLegacyFirmware()) {
                return;
            }

            sdCardDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_e_activity_sd_card_formatted_with_legacy_firmware_title)
                    .setMessage(this.getString(R.string.track_e_activity_sd_card_formatted_with_legacy_firmware_message))
                    .setPositiveButton(this.getString(R.string.generic_dialog_ok), (dialog, which) -> onLegacyFormatAcknowledged(dialog, which))
                    .show();
        }
    }

    /**
     * Empty observer. The lock state reacts to the same LiveData in updateLockState.
     */
    private void onActivityFlagChanged(boolean activityStarted) {
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, because the default back handling finishes the activity,
        // and the view model is told to disconnect first.
        Logger.i("onBackPressed");
        sendDisconnectResult();
        viewModel.disconnect();
        super.onBackPressed();
    }

    /**
     * The annotation silences lint about the fixed portrait orientation that is set below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setupViewPager, which uses its pager and tab layout.
        binding = ActivityTrackEBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the soft keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupViewPager();

        viewModel = new ViewModelProvider(this).get(TrackEActivityViewModel.class);
        // Registers the view model with the activity lifecycle, so it gets the same lifecycle
        // events as the activity.
        getLifecycle().addObserver(viewModel);

        // Observers are attached before initFromIntent hands the intent to the view model.
        // Listeners are bound only after that.
        observeViewModel();
        viewModel.initFromIntent(getIntent());
        bindListeners();
    }
}
