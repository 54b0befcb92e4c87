/*
 * Hosts the device list screen and acts as the view side of DeviceListActivityViewModel. onCreate
 * inflates the binding, fetches the ViewModel, wires observers, touch handlers and result
 * launchers, and adds DeviceListFragment on a fresh start. Buttons and TouchHandler callbacks feed
 * into ViewModel calls, while the ViewModel's LiveData comes back as toolbar warnings, button
 * visibility and enabled state, dialogs, permission requests and intents to launch. Results return
 * through the four registered launchers and through onRequestPermissionsResult, which uses request
 * codes 2 and 3 for location and 4 for Bluetooth, the same codes used where those requests are
 * made.
 */
package com.garvaren.android.setup.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel;

import core.WirelessSyncError;

import databinding.ActivityDeviceListBinding;

import dialog.DiscoverDialog;
import dialog.WirelessSyncAllDialog;

import fragment.DeviceListFragment;

import touch.TouchHandler;

import model.WarningType;

import logging.Logger;

import progress.ProgressDisplay;

/**
 * The binding, ViewModel, progress display, launchers and touch handlers are all assigned during
 * onCreate, so none of them may be used before it runs.
 */
public class DeviceListActivity extends AppCompatActivity {

    ActivityDeviceListBinding binding;

    private DeviceListActivityViewModel viewModel;
    /**
     * True during the three seconds after a first back press; a second press inside that window
     * finishes the activity. A delayed post from onBackPressed clears it again.
     */
    private boolean backPressPending = false;

    /**
     * Shared by the sync and secondary touch handlers to draw hold progress. It is created in
     * initAddDeviceButton, which onCreate runs before the handlers are built.
     */
    ProgressDisplay progressDisplay;
    /**
     * All four launchers are registered in registerActivityLaunchers during onCreate. The Activity
     * Result API requires registration before the activity reaches STARTED, so launching them
     * later from observers or clicks is valid.
     */
    ActivityResultLauncher<Intent> settingsLauncher;
    ActivityResultLauncher<Intent> bluetoothEnableLauncher;
    ActivityResultLauncher<Intent> wirelessSyncLauncher;
    ActivityResultLauncher<Intent> usbActivityLauncher;

    TouchHandler syncButtonTouchHandler;
    TouchHandler secondaryButtonTouchHandler;
    TouchHandler usbDeviceTouchHandler;

    private void showNoActiveDevicesToast() {
        Toast.makeText(this, R.string.wireless_sync_no_active_devices_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * The observed value is ignored; each delivery asks the system to turn Bluetooth on. A refusal
     * comes back through bluetoothEnableLauncher and shows the singular Bluetooth denied dialog.
     */
    private void requestBluetoothEnable(Boolean trigger) {
        bluetoothEnableLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Runtime Bluetooth permissions exist only from Android 12 (API 31). On older versions, or
     * when scan is already granted, nothing happens. Scan and connect are requested together under
     * code 4, whose answer is handled in onRequestPermissionsResult.
     */
    private void requestBluetoothScanPermissions(Boolean trigger) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.error("will request bluetooth permissions");
                requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT}, 4);
            }
        }
    }

    /**
     * Maps the numeric code from the ViewModel to user feedback. Codes 1 and 3 give long toasts,
     * and 4 through 8 give dialogs that insert the error message. Anything else, including 2, logs
     * a warning and shows the generic error dialog. For example, code 5 with message "A, B" shows
     * the timeout dialog formatted with "A, B".
     */
    private void handleWirelessSyncError(WirelessSyncError error) {
        switch (error.getErrorCode()) {
            case 1:
                showNoActiveDevicesToast();
                break;
            case 3:
                showDevicesOutOfRangeToast();
                break;
            case 4:
                showFirmwareUpgradeDialog(error.getMessage());
                break;
            case 5:
                showTimeoutErrorDialog(error.getMessage());
                break;
            case 6:
                showWirelessConnectError(error.getMessage());
                break;
            case 7:
                showVerifyConnectionErrorDialog(error.getMessage());
                break;
            case 8:
                showRecordingErrorDialog(error.getMessage());
                break;
            default:
                Logger.warning("onWirelessSyncFailed: not handled error!");
                showUnknownErrorDialog(error.getMessage());
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchAndClickListeners() {
        // USB button: a tap forwards the view to the ViewModel and a long press asks for the remove
        // dialog. Hold progress is not drawn for this button.
        usbDeviceTouchHandler = new TouchHandler(new TouchHandler.Listener() {

            @Override
            public void onTap(View view, String tag) {
                viewModel.onUsbTentacleClicked(view);
            }

            @Override
            public void onProgress(long ms, long holdTime, boolean longPress) {
                //NOP
            }

            @Override
            public void onPressDown(View view, String tag) {
            }

            @Override
            public void onLongPress(View view, String tag) {
                viewModel.showRemoveUsbDeviceDialog();
            }

            @Override
            public void onCancel(View v, String tag) {
            }
        }, 400);

        // A tap calls startWirelessSyncMaster and a completed long press calls
        // startWirelessSyncAll. Hold progress is drawn by the shared progressDisplay, and a
        // cancelled press shows the safe-mode toast. Unlike the USB handler, this one gets no
        // extra constructor argument.
        syncButtonTouchHandler = new TouchHandler(new TouchHandler.Listener() {

            @Override
            public void onTap(View view, String tag) {
                viewModel.startWirelessSyncMaster();
            }

            @Override
            public void onProgress(long ms, long holdTime, boolean longPress) {
                progressDisplay.update(ms, holdTime, longPress);
            }

            @Override
            public void onPressDown(View view, String tag) {
            }

            @Override
            public void onLongPress(View view, String tag) {
                viewModel.startWirelessSyncAll();
            }

            @Override
            public void onCancel(View v, String tag) {
                Toast.makeText(getApplicationContext(), R.string.device_list_activity_toast_safe_mode_click_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        // Follows the same pattern as the sync handler: a tap calls startRecordingAll and a long
        // press calls startRecordingAllDevices. It shares the same progress display and cancel
        // toast.
        secondaryButtonTouchHandler = new TouchHandler(new TouchHandler.Listener() {

            @Override
            public void onTap(View view, String tag) {
                viewModel.startRecordingAll();
            }

            @Override
            public void onProgress(long ms, long holdTime, boolean longPress) {
                progressDisplay.update(ms, holdTime, longPress);
            }

            @Override
            public void onPressDown(View view, String tag) {
            }

            @Override
            public void onLongPress(View view, String tag) {
                viewModel.startRecordingAllDevices();
            }

            @Override
            public void onCancel(View v, String tag) {
                Toast.makeText(getApplicationContext(), R.string.device_list_activity_toast_safe_mode_click_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        // Settings, add-device and sync-all use plain clicks. The three hold-sensitive buttons
        // below use raw touch listeners so that TouchHandler can separate taps, long presses and
        // cancels.
        binding.settingsButton.setOnClickListener(this::onSettingsClick);

        binding.addDeviceButton.setOnClickListener(this::onAddDeviceClick);

        binding.wirelessSyncAllButton.setOnClickListener(this::onWirelessSyncAllClick);

        binding.syncButton.setOnTouchListener(this::onSyncButtonTouch);

        binding.secondaryButton.setOnTouchListener(this::onSecondaryButtonTouch);

        binding.usbDeviceButton.setOnTouchListener(this::onUsbDeviceTouch);
    }

    private void registerActivityLaunchers() {
        // Only a cancelled exit from the USB activity is logged; other result codes are ignored.
        usbActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_CANCELED) {
                        Logger.info("USB Tentacle activity exited");
                    }
                });

        // Any result other than OK, including the user backing out of the system prompt, counts as
        // a refusal to enable Bluetooth.
        bluetoothEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != RESULT_OK) {
                showBluetoothPermissionDeniedDialog();
            }
        });

        wirelessSyncLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Without result data neither branch runs, since both need the returned intent. OK
            // forwards it to the ViewModel as a master sync request, and CANCELED reads the device
            // name extra for the toast.
            if (result.getData() == null) {
                return;
            }
            if (result.getResultCode() == RESULT_OK) {
                Logger.error("onActivityResult: wireless master sync requested with result code: %s", result.getResultCode());
                startWirelessMasterSync(result.getData());
            } else if (result.getResultCode() == RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.device_activity_disconnected_from_prefix, result.getData().getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME")), Toast.LENGTH_SHORT).show();
            }
        });

        // The result code is not checked, so on those old versions every return from settings
        // recreates the activity, which re-runs onCreate with a saved state.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // If SDK VERSION <= 23 , fix night mode changes from settings activity.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Logger.error("onActivityResult: Recreate activity. Night mode fix for SDK <= 23");
                this.recreate();
            }
        });
    }

    /**
     * Each ViewModel stream is bound to one handler with this activity as lifecycle owner. Values
     * therefore arrive only while the activity is at least started, and observers are removed on
     * destroy. A recreated activity receives the latest stored value again.
     */
    private void observeViewModel() {
        viewModel.getWarningLive().observe(this, this::showWarningForState);
        viewModel.getHasConnectedDevicesLive().observe(this, this::setWirelessSyncAllButtonVisibility);
        viewModel.getHasMultipleDevicesLive().observe(this, this::setTouchButtonsVisibility);
        viewModel.getWirelessSyncIdleLive().observe(this, this::setWirelessButtonsEnabled);
        viewModel.getUsbConnectedLive().observe(this, this::onUsbTentacleAttachedChanged);
        // Intent events go straight into the launchers. Observers are added before
        // registerActivityLaunchers runs, which works only because LiveData delivers nothing until
        // the activity is started.
        viewModel.getSyncEIntentLive().observe(this, this::launchWirelessSync);
        viewModel.getUsbSyncIntentLive().observe(this, this::launchUsbActivity);
        viewModel.getRemoveUsbDeviceDialogLive().observe(this, this::showRemoveUsbDeviceDialog);
        viewModel.getWirelessSyncErrorLive().observe(this, this::handleWirelessSyncError);
        viewModel.getAddDeviceDialogLive().observe(this, this::showDiscoverDialog);
        viewModel.getBluetoothPermissionDeniedLive().observe(this, this::requestBluetoothScanPermissions);
        viewModel.getWirelessAvailableLive().observe(this, this::setUsbDeviceButtonVisibility);
        viewModel.getBluetoothPermissionNeededLive().observe(this, this::requestBluetoothEnable);
        viewModel.getStoragePermissionNeededLive().observe(this, this::showLocationServiceAlertDialog);
        viewModel.getLocationPermissionNeededLive().observe(this, this::showLocationPermissionRationale);
    }

    /**
     * Shown from onRequestPermissionsResult when request code 2 or 3 is refused.
     */
    private void showLocationPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_permission_denied_title);
        builder.setMessage(R.string.dialog_location_permission_denied_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * The rationale is always shown, but a permission request is attached to its dismissal only
     * while the permission for this Android version is still missing. If it is already granted,
     * the dialog just closes. Any way of closing it counts as a dismissal, including OK, back or
     * tapping outside, so each of them triggers the request.
     */
    private void showLocationPermissionRationale(Boolean trigger) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_location_permission_alert_title));
        builder.setMessage(R.string.dialog_location_permission_alert_message);
        builder.setPositiveButton(android.R.string.ok, null);

        // If the device is running android 10+ ask for "fine location" permissions, otherwise ask for "coarse location" permissions.
        boolean requestCoarse = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        // request coarse location permission if android version is below 10.
        if (requestCoarse && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            builder.setOnDismissListener(this::requestCoarseLocationPermission);
            // if android version is 10 or above.
        } else if (!requestCoarse && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            builder.setOnDismissListener(this::requestFineLocationPermission);
        }
        builder.show();
    }

    /**
     * Request code 2; the answer is handled in onRequestPermissionsResult.
     */
    private void requestCoarseLocationPermission(DialogInterface dialog) {
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    /**
     * Request code 3, handled in onRequestPermissionsResult by the same branch as code 2.
     */
    private void requestFineLocationPermission(DialogInterface dialogInterface) {
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 3);
    }

    /**
     * Asks the user to turn on location services. OK opens the system location settings screen
     * without waiting for a result, and Cancel leads to a follow-up dialog.
     */
    private void showLocationServiceAlertDialog(Boolean trigger) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_service_alert_title);
        builder.setMessage(R.string.dialog_location_service_alert_message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> openLocationSettings(dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onLocationAlertDeclined(dialog, which));
        builder.show();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void onLocationAlertDeclined(DialogInterface dialog, int which) {
        showLocationServiceDeniedDialog();
    }

    /**
     * Informational only; it offers no way back to the location settings screen.
     */
    private void showLocationServiceDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_service_denied_title);
        builder.setMessage(R.string.dialog_location_service_denied_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Shown when the runtime Bluetooth permission request (code 4) is refused. This is separate
     * from the singular variant below.
     */
    private void showBluetoothPermissionsDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_bluetooth_permissions_denied_title);
        builder.setMessage(R.string.dialog_bluetooth_permissions_denied_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Shown when the user declines the system prompt that turns Bluetooth on, reported through
     * bluetoothEnableLauncher.
     */
    private void showBluetoothPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_bluetooth_permission_denied_title);
        builder.setMessage(R.string.dialog_bluetooth_permission_denied_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Uses GONE rather than INVISIBLE, so the layout closes the gap when the USB button is hidden.
     */
    private void setUsbDeviceButtonVisibility(Boolean wirelessModeAllowed) {
        binding.usbDeviceButton.setVisibility(wirelessModeAllowed ? View.VISIBLE : View.GONE);
    }

    /**
     * The ViewModel supplies a ready dialog fragment. The tag lets the fragment manager find it.
     */
    private void showDiscoverDialog(DiscoverDialog dialog) {
        dialog.show(getSupportFragmentManager(), "DISCOVER_DIALOG_FRAGMENT");
    }

    /**
     * colorId is a theme attribute id such as R.attr.colorWarning, resolved through
     * App.resolveThemeColor, not a colour resource.
     */
    private void showToolbarMessage(String message, int colorId) {
        binding.toolbar.setTitle(message);
        binding.toolbar.setBackgroundColor(App.resolveThemeColor(this, colorId));
    }

    private void showWarningMessage(String message) {
        showToolbarMessage(message, R.attr.colorWarning);
    }

    /**
     * NO_WARNING and WIRELESS_SYNC_ACTIVE keep the surface colour with a neutral title. The four
     * other listed states use the warning colour, and any unlisted value leaves the toolbar as it
     * was.
     */
    private void showWarningForState(WarningType warningState) {
        switch (warningState) {
            case NO_WARNING:
                showToolbarMessage(getString(R.string.app_name), R.attr.colorSurface);
                break;
            case WIRELESS_SYNC_ACTIVE:
                showToolbarMessage(getString(R.string.message_warning_wireless_sync_active), R.attr.colorSurface);
                break;
            case CABLE_UNPLUGGED:
                showWarningMessage(getString(R.string.message_warning_cable_unplugged));
                break;
            case NOT_ALL_GREEN_MODE:
                showWarningMessage(getString(R.string.message_warning_green_mode));
                break;
            case NOT_IN_SYNC:
                showWarningMessage(getString(R.string.message_warning_not_in_sync));
                break;
            case INCONSISTENT_FRAME_RATE:
                showWarningMessage(getString(R.string.message_warning_inconsistent_framerate));
                break;
            default:
                break;
        }
    }

    private void setWirelessSyncAllButtonVisibility(Boolean hasConnectedDevices) {
        binding.wirelessSyncAllButton.setVisibility(hasConnectedDevices ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides the label, this seeds the USB controls from the ViewModel's current state before any
     * LiveData arrives. It also creates progressDisplay, which the touch handlers built later in
     * onCreate depend on.
     */
    private void initAddDeviceButton() {
        setUsbControlsEnabled(viewModel.isUsbTentacleConnected());
        progressDisplay = new ProgressDisplay(this, binding.getRoot());

        // Two spaces separate the plus sign from the label. The span covers only index 0 to 1, so
        // for "+  Label" only the "+" is drawn 1.2 times larger.
        SpannableStringBuilder builder = new SpannableStringBuilder("+  " + getString(R.string.device_list_activity_add_new_device_button));
        builder.setSpan(new RelativeSizeSpan(1.2f), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        binding.addDeviceButton.setText(builder);
    }

    /**
     * Disables all four wireless controls while sync is not idle. The USB controls are handled
     * separately by setUsbControlsEnabled.
     */
    private void setWirelessButtonsEnabled(Boolean isIdle) {
        binding.wirelessSyncAllButton.setEnabled(isIdle);
        binding.syncButton.setEnabled(isIdle);
        binding.secondaryButton.setEnabled(isIdle);
        binding.addDeviceButton.setEnabled(isIdle);
    }

    /**
     * Both hold buttons share one visibility and are shown only when the ViewModel reports
     * multiple devices.
     */
    private void setTouchButtonsVisibility(Boolean hasMultipleDevices) {
        binding.syncButton.setVisibility(hasMultipleDevices ? View.VISIBLE : View.GONE);
        binding.secondaryButton.setVisibility(hasMultipleDevices ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides toggling the USB controls, every delivered value produces a toast, including any
     * value already held when observation starts.
     */
    private void onUsbTentacleAttachedChanged(Boolean enabled) {
        setUsbControlsEnabled(enabled);
        String value = enabled ? getString(R.string.device_list_activity_toast_usb_tentacle_attached) : getString(R.string.device_list_activity_toast_usb_tentacle_detached);
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    private void setUsbControlsEnabled(boolean enabled) {
        binding.usbControlPrimary.setEnabled(enabled);
        binding.usbControlSecondary.setEnabled(enabled);
    }

    /**
     * The error message is inserted into the dialog text as the device list.
     */
    private void showVerifyConnectionErrorDialog(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_error_dialog_title)
                .setMessage(getString(R.string.wireless_sync_error_verify_connection_dialog_message, deviceList))
                .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> onVerifyErrorDismissed(dialog, which))
                .show();
    }

    private void showRecordingErrorDialog(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_error_dialog_title)
                .setMessage(getString(R.string.wireless_sync_error_recording_dialog_message, deviceList))
                .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> onRecordingErrorDismissed(dialog, which))
                .show();
    }

    private void showDevicesOutOfRangeToast() {
        Toast.makeText(this, R.string.wireless_sync_devices_out_of_range_toast, Toast.LENGTH_LONG).show();
    }

    private void showWirelessConnectError(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_error_dialog_title)
                .setMessage(getString(R.string.wireless_sync_error_connect_dialog_message))
                .setPositiveButton(getString(R.string.generic_dialog_ok), (dialog, which) -> onErrorDialogOkClicked(dialog, which))
                .show();
    }

    private void showTimeoutErrorDialog(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_error_dialog_title)
                .setMessage(getString(R.string.wireless_sync_error_timeout_dialog_message, deviceList))
                .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> onTimeoutErrorDismissed(dialog, which))
                .show();
    }

    /**
     * OK just closes the dialog. Instead of cancelling, the negative button opens a help page
     * through openFirmwareUpgradeHelp.
     */
    private void showFirmwareUpgradeDialog(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_firmware_upgrade_title)
                .setMessage(getString(R.string.wireless_sync_firmware_upgrade_message, deviceList))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.wireless_sync_firmware_to_old_dialog_more_info_button, (dialog, which) -> {
                    openFirmwareUpgradeHelp(dialog, which);
                })
                .show();
    }

    private void showUnknownErrorDialog(String deviceList) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wireless_sync_error_dialog_title)
                .setMessage(getString(R.string.wireless_sync_error_unknown_dialog_message))
                .setPositiveButton(getString(R.string.generic_dialog_ok), (dialog, which) -> onUnknownErrorDismissed(dialog, which))
                .show();
    }

    /**
     * Opens the URL stored in a string resource with ACTION_VIEW, leaving the choice of app to the
     * system.
     */
    private void openFirmwareUpgradeHelp(DialogInterface dialog, int which) {
        String url = getString(R.string.dialog_firmware_too_old_zendesk_url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Posted three seconds after a first back press, so that a later press starts over.
     */
    private void resetBackPressFlag() {
        backPressPending = false;
    }

    /**
     * Opened by the sync-all button; the tag identifies this fragment in the fragment manager.
     */
    private void showWirelessSyncAllDialog() {
        new WirelessSyncAllDialog().show(getSupportFragmentManager(), "WIRELESS_SYNC_ALL_DIALOG_FRAGMENT");
    }

    /**
     * Reached from a long press on the USB button via the remove-dialog event. Confirming clears the
     * ViewModel's wireless sync flag, and cancelling changes nothing.
     */
    private void showRemoveUsbDeviceDialog(Boolean trigger) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_list_activity_remove_dialog_title, getString(R.string.device_list_activity_usb_tentacle_list_title)))
                .setMessage(R.string.dialog_remove_device_message)
                .setPositiveButton(R.string.dialog_remove_device_remove_button, (dialog, which) -> {
                    onRemoveDeviceConfirmed(dialog, which);
                })
                .setNegativeButton(getString(R.string.generic_dialog_cancel), (dialog, which) -> {
                    onRemoveDeviceCancelled(dialog, which);

                }).show();
    }


    private void onRemoveDeviceConfirmed(DialogInterface dialog, int which) {
        viewModel.disableWirelessSync();
    }

    private static void onRemoveDeviceCancelled(DialogInterface dialog, int which) {
    }

    private void launchWirelessSync(Intent intent) {
        wirelessSyncLauncher.launch(intent);
    }

    private void launchUsbActivity(Intent intent) {
        usbActivityLauncher.launch(intent);
    }

    /**
     * Receives the data intent that the wireless sync activity returned with RESULT_OK.
     */
    private void startWirelessMasterSync(Intent intent) {
        viewModel.onWirelessMasterSyncRequest(intent);
    }

    private static void onErrorDialogOkClicked(DialogInterface dialog, int which) {
        // NOP
    }

    private static void onVerifyErrorDismissed(DialogInterface dialog, int which) {
        // NOP
    }

    private static void onRecordingErrorDismissed(DialogInterface dialog, int which) {
        // NOP
    }

    private static void onTimeoutErrorDismissed(DialogInterface dialog, int which) {
        // NOP
    }

    private static void onUnknownErrorDismissed(DialogInterface dialog, int which) {
        // NOP
    }

    /**
     * The two flag arguments are isSyncEnabled and its negation. The returned value tells Android
     * whether the touch was consumed.
     */
    private boolean onSyncButtonTouch(View view, MotionEvent event) {
        return syncButtonTouchHandler.handleTouch(view, event, viewModel.isSyncEnabled(), !viewModel.isSyncEnabled(), "");
    }

    private boolean onSecondaryButtonTouch(View view, MotionEvent event) {
        return secondaryButtonTouchHandler.handleTouch(view, event, viewModel.isSyncEnabled(), !viewModel.isSyncEnabled(), "");
    }

    /**
     * The USB button passes true for both flags regardless of sync state, with the tag
     * "USBDevice", while the other two pass an empty tag.
     */
    private boolean onUsbDeviceTouch(View view, MotionEvent event) {
        return usbDeviceTouchHandler.handleTouch(view, event, true, true, "USBDevice");
    }

    /**
     * Launched through settingsLauncher so that returning from settings can trigger the recreate
     * on old Android versions.
     */
    private void onSettingsClick(View view) {
        settingsLauncher.launch(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    private void onAddDeviceClick(View view) {
        viewModel.showAddDeviceDialog();
    }

    private void onWirelessSyncAllClick(View view) {
        showWirelessSyncAllDialog();
    }

    /**
     * Two presses within three seconds exit. For example, a press at 0 s shows the toast and arms
     * the flag, and a press at 2 s finishes the activity. A press at 4 s instead finds the flag
     * reset and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (backPressPending) {
            finish();
            super.onBackPressed();
        } else {
            // Show toast
            Toast.makeText(this, R.string.device_list_activity_press_again_to_finish_app_toast, Toast.LENGTH_SHORT).show();
            backPressPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::resetBackPressFlag, 3000L);
        }
    }

    /**
     * Order matters here. The ViewModel must exist before initAddDeviceButton reads it,
     * progressDisplay must exist before the touch handlers use it, and the launchers must be
     * registered before the activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("onCreate: ");
        super.onCreate(savedInstanceState);
        binding = ActivityDeviceListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(DeviceListActivityViewModel.class);
        initAddDeviceButton();
        getLifecycle().addObserver(viewModel);
        observeViewModel();
        initTouchAndClickListeners();
        registerActivityLaunchers();
        // if savedInstanceState is null, the application was just opened
        if (savedInstanceState == null) {
            // The fragment receives the ViewModel's class as a serializable argument. On
            // recreation the fragment manager restores the fragment itself, so adding it again
            // would create a duplicate.
            Bundle arguments = new Bundle();
            arguments.putSerializable("viewModelClassKey", viewModel.getClass());
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.deviceListContainer, DeviceListFragment.class, arguments)
                    .commit();
        }
    }

    /**
     * Empty arrays mean the request was interrupted, so nothing is shown. Codes 2 and 3 (coarse
     * and fine location) share one branch, and code 4 covers the Bluetooth scan and connect pair.
     * In each branch the first grant result alone decides the outcome, and a grant calls
     * App.getInstance().reset().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 2:
            case 3:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showLocationPermissionDeniedDialog();
                } else {
                    App.getInstance().reset();
                }
                break;
            case 4:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showBluetoothPermissionsDeniedDialog();
                } else {
                    App.getInstance().reset();
                }
                break;
            default:
                break;
        }
    }
}
