/*
 * Preference screen that inflates its entries from XML, shows the app version, and enables the
 * entry under Prefs.KEY_API_29_PREFERENCE only on Android Q and newer. It also attaches
 * SettingsCallback click handlers to the contact-support and clear-device-list entries. Between
 * onResume and onPause it listens for shared preference changes: a night mode change is applied
 * app-wide, and turning BLE advertising on without the needed runtime permissions unticks the box,
 * requests them through permissionLauncher, then starts or stops BleAdvertisingService from the
 * stored flag. setCheckBoxSilently detaches the listener around its own writes so they do not
 * re-enter onSharedPreferenceChanged.
 */
package com.garvaren.android.setup.ui.settings;

import android.content.Intent;
import androidx.core.content.ContextCompat;
import com.garvaren.android.setup.data.bluetooth.BleAdvertisingService;
import util.AppInfo;

import logging.Logger;

import prefs.SettingsCallback;

import util.Prefs;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garvaren.android.setup.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

   /**
    * The launcher is registered in a field initializer because result launchers must be registered
    * before the fragment is started; permission results go to a SettingsCallback created with this
    * fragment.
    */
   public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new SettingsCallback(this, 0));

   @Override
   public final void onResume() {
      super.onResume();
      // getSharedPreferences can return null, in which case no listener is registered and changes
      // are not handled here.
      if (getPreferenceManager().getSharedPreferences() != null) {
         // Listen for preference changes
         getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
      }
      // Resync the checkbox from Prefs without triggering this listener.
      final String bleKey = this.getString(R.string.preference_key_ble_advertising);
      // Changes made while paused were not seen by the listener, so the checkbox is matched to
      // Prefs on every resume.
      setCheckBoxSilently(bleKey, Prefs.getBoolean(bleKey));
   }

   @Override
   public final void onPause() {
      // Unregistering pairs with the registration in onResume, so no change events arrive while
      // this state is active.
      super.onPause();
      if (getPreferenceManager().getSharedPreferences() != null) {
         getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences_setup, rootKey);

      final Preference appVersion = findPreference(getString(R.string.preference_key_app_version));
      if (appVersion != null) {
         appVersion.setSummary(AppInfo.getAppVersion());
      }

      final Preference audioMonitoring = findPreference(Prefs.KEY_API_29_PREFERENCE);
      if (audioMonitoring != null) {
         // Enabled only on Q and newer (shown, but greyed out before); setEnabled does the
         // follow-up calls only when the state actually changes.
         audioMonitoring.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
      }

      final Preference contactSupport = findPreference(getString(R.string.preference_key_contact_support));
      if (contactSupport == null) {
         // A missing contact-support entry is only logged, and the rest of the screen is still set
         // up.
         Logger.debug(new Object[0]);
      } else {
         // This is the same SettingsCallback class the permission launcher uses, told apart by its
         // second argument.
         contactSupport.setOnPreferenceClickListener(new SettingsCallback(this, 2));
      }

      final Preference clearDeviceList = findPreference(getString(R.string.preference_key_clear_device_list));
      if (clearDeviceList == null) {
         Logger.error(new Object[0]);
      } else {
         clearDeviceList.setOnPreferenceClickListener(new SettingsCallback(this, 1));
      }
   }

   public final void setCheckBoxSilently(final String key, final boolean checked) {
      CheckBoxPreference pref = findPreference(key);
      // Nothing is done, not even logging, when the preference is absent, is already in the
      // requested state, or there is no SharedPreferences instance.
      if (pref == null || pref.isChecked() == checked || getPreferenceManager().getSharedPreferences() == null) {
         return;
      }

      Logger.debug(new Object[]{pref.isChecked(), checked});

      // Change the value without notifying this listener
      getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      // setChecked persists the new value, which would otherwise call onSharedPreferenceChanged
      // again from inside itself; the listener is registered again right after.
      pref.setChecked(checked);
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }

   /** Runs BleAdvertisingService while the BLE advertising setting is on. */
   public final void applyBleAdvertising() {
      final Intent intent = new Intent(requireActivity(), BleAdvertisingService.class);
      if (Prefs.getBoolean(Prefs.KEY_BLE_ADVERTISING)) {
         // ContextCompat uses startForegroundService on Android O and newer, and startService on
         // older versions.
         ContextCompat.startForegroundService(requireActivity(), intent);
      } else {
         requireActivity().stopService(intent);
      }
   }

   public final boolean hasBluetoothAdvertisePermission() {
      // BLUETOOTH_ADVERTISE is a runtime permission only from Android S, so on older versions it
      // counts as granted; POST_NOTIFICATIONS below is treated the same way before TIRAMISU.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
         return true;
      }
      return requireActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
         == PackageManager.PERMISSION_GRANTED;
   }

   public final boolean hasNotificationPermission() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
         return true;
      }
      return requireActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
         == PackageManager.PERMISSION_GRANTED;
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals(getString(R.string.preference_key_night_mode))) {
         final String nightModeKey = getString(R.string.preference_key_night_mode);
         final int defaultNightMode = -1;
         // The night mode is stored as a string; with nothing stored, -1 is applied.
         final String storedNightMode = Prefs.getString(nightModeKey, String.valueOf(defaultNightMode));
         // The value -1 matches AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; a stored value that is
         // not an integer makes parseInt throw NumberFormatException.
         AppCompatDelegate.setDefaultNightMode(Integer.parseInt(storedNightMode));
         return;
      }
      if (key.equals(getString(R.string.preference_key_ble_advertising))) {
         final String bleKey = Prefs.KEY_BLE_ADVERTISING;
         if (Prefs.getBoolean(bleKey) && (!hasBluetoothAdvertisePermission() || !hasNotificationPermission())) {
            // The box is unticked first so the setting does not stay on while permissions are
            // missing; applyBleAdvertising below still runs and reads the stored flag again.
            setCheckBoxSilently(bleKey, false);
            if (!hasBluetoothAdvertisePermission() || !hasNotificationPermission()) {
               // Request permissions
               final List<String> permissions = new ArrayList<>();
               // Example: on API 33 both permissions are requested, and on API 31 or 32 only
               // BLUETOOTH_ADVERTISE is; below 31 both checks return true, so this branch is never
               // reached.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  permissions.add(Manifest.permission.POST_NOTIFICATIONS);
               }
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
               }
               // The grant or denial is delivered later to the SettingsCallback registered with
               // permissionLauncher; nothing here waits for it.
               permissionLauncher.launch(permissions.toArray(new String[0]));
            }
         }
         applyBleAdvertising();
         return;
      }

      // Keys other than night mode and BLE advertising are only logged.
      Logger.debug(new Object[0]);
   }
}
