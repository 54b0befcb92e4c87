/*
 * Settings screen built from a preference XML that reacts to stored preference changes while it is
 * resumed. Turning on background notifications is gated: if background location permission is
 * missing or the app is battery optimized, the checkbox is quietly reverted and a dialog sends the
 * user to a permission request or a system settings screen. The result callbacks from those
 * screens re-check both conditions before writing the preference and enabling BackgroundSync.
 * Night mode changes apply at once, and click handlers let the user contact support or wipe the
 * device database after confirming.
 */
package com.garvaren.android.setup.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;

import core.BackgroundSync;
import core.DeviceDatabase;
import logging.Logger;
import util.AppInfo;
import util.Prefs;
import util.SupportHelper;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before the findPreference lookups in the three setup calls
        // below; without it they find nothing and skip their work.
        setPreferencesFromResource(R.xml.preferences_root, rootKey);
        setAppVersionSummary();
        setupBackgroundPreferenceState();
        setupPreferenceClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        if (null != getPreferenceManager().getSharedPreferences()) {
            // Registered only while resumed and paired with the unregister in onPause, so
            // preference changes are not handled while the fragment is not in the foreground.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        // Brings the checkbox in line with the value Prefs reports, because the result callbacks
        // and decline handlers write through Prefs rather than through the checkbox;
        // setPreferenceValue does this with the listener detached, so the gate does not run.
        syncBackgroundNotificationsPreference(getString(R.string.preference_key_background_notifications));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the change listener
        if (null != getPreferenceManager().getSharedPreferences()) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared against string resources; any key other than these two only logs a
        // warning.
        if (key.equals(getString(R.string.preference_key_night_mode))) {
            applyNightMode();
        } else if (key.equals(getString(R.string.preference_key_background_notifications))) {
            onBackgroundNotificationsPreferenceChanged();
        } else {
            Logger.warn("onSharedPreferenceChanged: not handled pref change");
        }
    }

    //#region Button click handling

    private void onBackgroundNotificationsPreferenceChanged() {
        // Reads the newly stored value; enabling is gated, while disabling goes straight to
        // BackgroundSync.
        boolean enable = Prefs.getBoolean(Prefs.KEY_BACKGROUND_NOTIFICATIONS);

        if (enable) {
            if (!hasBackgroundLocationPermission()) {
                // Reverts the checkbox without re-entering this method, then asks for the
                // permission; enabling resumes later from onBackgroundLocationResult. Example: on
                // API 29 without the permission, the checkbox goes back to false, the dialog
                // opens, and BackgroundSync is left untouched.
                setPreferenceValue(Prefs.KEY_BACKGROUND_NOTIFICATIONS, false);
                showBackgroundLocationDialog();
                return;
            }

            // This runs only after the permission check, so a user lacking both sees the location
            // dialog first and meets this dialog on a later toggle, because
            // enableBackgroundNotifications stops while the app is still battery optimized.
            if (AppInfo.isBatteryOptimized()) {
                setPreferenceValue(Prefs.KEY_BACKGROUND_NOTIFICATIONS, false);
                showBatteryOptimizationDialog();
                return;
            }

            // Fall through in case everything checks out.
        }

        // Reached when disabling, or when enabling with both conditions met.
        BackgroundSync.getInstance(App.getAppContext()).setEnabled(enable);
    }

    private void applyNightMode() {
        // The stored value is a string holding an AppCompatDelegate mode number; a missing value
        // defaults to following the system, and a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        AppCompatDelegate.setDefaultNightMode(
                Integer.parseInt(Prefs.getString(getString(R.string.preference_key_night_mode), String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)))
        );
    }

    /**
     * Both launchers are created as field initializers because registerForActivityResult must be
     * called before the fragment is created; launching them later from dialog buttons is then
     * allowed.
     */
    ActivityResultLauncher<String> backgroundLocationLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onBackgroundLocationResult(granted));
    ActivityResultLauncher<Intent> batteryOptimizationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onBatteryOptimizationResult(result));

    private void onBatteryOptimizationResult(ActivityResult result) {
        // The result code is ignored; enableBackgroundNotifications re-checks the actual battery
        // optimization state and the permission instead.
        enableBackgroundNotifications();
    }

    private void onBackgroundLocationResult(boolean isGranted) {
        if (isGranted) {
            Logger.debug("background location permission granted");
            enableBackgroundNotifications();
        } else {
            Logger.warn("background location permission NOT granted");
            // On denial the checkbox stays off; dismissing this dialog, through OK or any other
            // way, also writes false through Prefs via onPermissionDialogDismissed.
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.settings_activity_background_notifications_request_title)
                    .setMessage(R.string.settings_activity_background_notifications_permission_denied_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(SettingsFragment::onPermissionDialogDismissed)
                    .show();
        }
    }

    /**
     * Lint's API check is suppressed; the dialog is built only when
     * hasBackgroundLocationPermission is false, which happens only on API 29 and 30.
     */
    @SuppressLint("NewApi")
    private void showBackgroundLocationDialog() {
        if (hasBackgroundLocationPermission()) {
            // Permission is already granted. Do nothing.
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.settings_activity_background_notifications_request_title);

        // True when the user has denied before but the system prompt may still be shown, so the
        // dialog requests the permission directly; otherwise it sends the user to the app's
        // details screen, and declining there writes false through Prefs.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            builder
                    .setMessage(R.string.settings_activity_background_notifications_request_text)
                    .setPositiveButton(R.string.settings_activity_background_notifications_app_permissions_button,
                            this::requestBackgroundLocationPermission)
                    .setNegativeButton(R.string.settings_activity_background_notifications_permissions_decline_button,
                            null);
        } else {
            builder
                    .setMessage(R.string.settings_activity_background_notifications_permission_previously_denied_text)
                    .setPositiveButton(R.string.settings_activity_background_notifications_app_permissions_button,
                            this::openAppSettings)
                    .setNegativeButton(R.string.settings_activity_background_notifications_permissions_decline_button,
                            SettingsFragment::declineBackgroundNotifications);
        }

        builder
                .show();
    }

    private void showBatteryOptimizationDialog() {
        // Cancel only closes the dialog, so the checkbox stays off; the go-to button opens the
        // system screen, and enableBackgroundNotifications runs when the user returns.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.settings_activity_battery_optimization_statement_title))
                .setMessage(getText(R.string.settings_activity_battery_optimization_statement_message))
                .setNegativeButton(getString(R.string.generic_dialog_cancel), null)
                .setPositiveButton(getString(R.string.settings_activity_battery_optimization_statement_go_to_button), this::openBatteryOptimizationSettings)
                .show();
    }

    /**
     * Does nothing; the dialog closes itself on any button, so cancel needs no work.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int button) {
    }

    private static void onPermissionDialogDismissed(DialogInterface dialog) {
        // Passes a null dialog and button 0, which declineBackgroundNotifications ignores.
        declineBackgroundNotifications(null, 0);
    }


    //#endregion Button click handling

    //#region Helper methods

    private boolean hasBackgroundLocationPermission() {
        // Counts as granted on every API below 29 and above 30 without asking the system; only on
        // API 29 and 30 is ACCESS_BACKGROUND_LOCATION checked. Example: on API 28 or 31 this
        // returns true, so the gate moves straight on to the battery check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ||
                PackageManager.PERMISSION_GRANTED == requireContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void setupBackgroundPreferenceState() {
        Preference pref = findPreference(Prefs.KEY_API_29_PREFERENCE);

        if (null != pref) {
            // Hidden below API 29 (Q) and visible from Q on.
            pref.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        }
    }

    private void setPreferenceValue(String key, boolean value) {
        CheckBoxPreference pref = findPreference(key);

        // Skips the work when there is no checkbox, the value already matches, or there is no
        // store to detach the listener from.
        if (null == pref || pref.isChecked() == value || null == getPreferenceManager().getSharedPreferences()) {
            return;
        }

        Logger.debug("update preference. Current value %b stored value %b", pref.isChecked(), value);

        // Deactivating listeners, so the changed call is not fired.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        pref.setChecked(value);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void setupPreferenceClickListeners() {
        setupContactSupportPreference();
        setupClearDeviceListPreference();
    }

    private void setupClearDeviceListPreference() {
        Preference pref = findPreference(getString(R.string.preference_key_clear_device_list));
        if (pref == null) {
            Logger.error("createClearDeviceListOnClickListener: no preference with this key");
            return;
        }

        pref.setOnPreferenceClickListener(this::showClearDeviceListDialog);
    }

    private void setupContactSupportPreference() {
        Preference pref = findPreference(getString(R.string.preference_key_contact_support));
        if (pref == null) {
            Logger.warn("createContactPrefOnClickListener: no preference with this key");
            return;
        }

        pref.setOnPreferenceClickListener(this::openContactSupport);
    }

    private boolean openContactSupport(Preference pref) {
        new SupportHelper().contactSupport(requireContext());
        // Returning true marks the click as handled.
        return true;
    }

    private boolean showClearDeviceListDialog(Preference pref) {
        // Only the confirm button deletes; cancel runs the empty ignoreDialogClick.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.generic_warning))
                .setMessage(getString(R.string.settings_activity_remove_all_devices_message))
                .setNegativeButton(getString(R.string.generic_dialog_cancel), SettingsFragment::ignoreDialogClick)
                .setPositiveButton(R.string.generic_confirm, this::removeAllDevices)
                .show();

        return true;
    }

    private void requestBackgroundLocationPermission(DialogInterface dialog, int button) {
        // The result arrives in onBackgroundLocationResult through the launcher registered at
        // construction.
        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void openAppSettings(DialogInterface dialog, int button) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app opens its own details screen.
        intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));

        startActivity(intent);
    }

    private static void declineBackgroundNotifications(DialogInterface dialog, int button) {
        // Writes through Prefs, not through the checkbox; the checkbox catches up in the next
        // onResume through syncBackgroundNotificationsPreference.
        Prefs.putBoolean(Prefs.KEY_BACKGROUND_NOTIFICATIONS, false);
    }

    private void openBatteryOptimizationSettings(DialogInterface dialog, int button) {
        Intent intent = new Intent();
        // This action opens the system list of apps and their battery optimization state, not a
        // per-app prompt.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        batteryOptimizationLauncher.launch(intent);
    }

    private void enableBackgroundNotifications() {
        // Re-checks both conditions because the user may return from a settings screen or dialog
        // without changing anything.
        if (AppInfo.isBatteryOptimized() || !hasBackgroundLocationPermission()) {
            Logger.warn("Battery optimization was not disabled properly");
            return;
        }

        // Stores true before starting sync, so the checkbox, synced in onResume, shows the enabled
        // state.
        Prefs.putBoolean(Prefs.KEY_BACKGROUND_NOTIFICATIONS, true);
        BackgroundSync.getInstance(App.getAppContext()).setEnabled(true);
    }

    private void removeAllDevices(DialogInterface dialog, int button) {
        // deleteAllDevices returns how many devices were removed; the toast still shows when
        // nothing was removed, with 0 as the count.
        int removedDevicesCount = DeviceDatabase.getInstance().deleteAllDevices();

        Toast.makeText(
                getContext(),
                getString(R.string.settings_activity_removed_all_devices_toast, String.valueOf(removedDevicesCount)),
                Toast.LENGTH_LONG)
                .show();
    }

    private void setAppVersionSummary() {
        Preference pref = findPreference(getString(R.string.preference_key_app_version));
        if (null != pref) {
            pref.setSummary(AppInfo.getAppVersion());
        }
    }

    //#region Background notifications

    private void syncBackgroundNotificationsPreference(String key) {
        // Sync the state of the checkbox with the stored value.
        setPreferenceValue(key, Prefs.getBoolean(key));
    }

    //#endregion Background notifications

    //#endregion Helper methods
}
