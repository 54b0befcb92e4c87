/*
 * Tests the settings screen as reached from DeviceListActivity's settings icon, with
 * Build.VERSION.SDK_INT forced per test so the screen's checks on platform level run both ways.
 * open sets SDK_INT, clicks the icon, idles the main looper and builds SettingsActivity from the
 * intent the list started. pref looks preferences up by key in the SettingsFragment held in
 * R.id.main_content. SDK_INT is a static field shared by every test in the run, so realSdk resets
 * it to 35 after each one.
 */
package com.garvaren.android.setup.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import core.DeviceDatabase;
import fragment.LicenseFragment;
import standin.StandInAir;
import standin.StandInTentacle;
import util.Prefs;

/** V3's settings screen, opened from V3's device list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;

    /**
     * SDK_INT is set before either activity is built so both read the forced level.
     */
    private void open(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.settings_icon).performClick();
        // Idling runs work the click left on the main looper before the started intent is read
        // from the shadow.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @After
    public void realSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Returns whatever findPreference gives for key, typed as the caller's T: a missing key gives
     * null, and a wrong T fails with ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        return ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).findPreference(key);
    }

    @Test
    public void showsVersionContactsSupportOpensLicencesAndClearsDeviceList() {
        // One device on the air gives clear_device_list an entry to remove, which the toast's
        // count of 1 checks.
        StandInAir.bringUp(new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01"));
        open(35);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("1.0", pref("app_version").getSummary().toString());
        // At level 35 earpiece monitoring is enabled; the level-28 test expects it disabled.
        assertTrue(pref("earpiece_monitoring_enabled").isEnabled());

        pref("contact_support").performClick();
        assertEquals("mailto:support@vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clearing asks first: only the dialog's positive button removes the entries, and the idle
        // lets the removal and its toast run.
        pref("clear_device_list").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Removed 1 devices", ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceDatabase.getInstance().getEntries().isEmpty());

        // License information puts a LicenseFragment into main_content, and the back press returns
        // it to the SettingsFragment.
        pref("license_information").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LicenseFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
    }

    @Test
    public void nightModeAndMonitoringBeforeQ() {
        open(28);
        // Level 28 is below Q, where earpiece monitoring is expected to be disabled.
        assertFalse(pref("earpiece_monitoring_enabled").isEnabled());
        ((ListPreference) pref("night_mode")).setValue(String.valueOf(AppCompatDelegate.MODE_NIGHT_YES));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void bluetoothAdvertisingWaitsForItsPermissions() {
        open(35);
        CheckBoxPreference box = pref(Prefs.KEY_BLE_ADVERTISING);
        // Without the two permissions the click leaves the box unchecked and the stored flag
        // false, and starts a request for both instead.
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(Prefs.getBoolean(Prefs.KEY_BLE_ADVERTISING));
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_ADVERTISE};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting in the shadow application and then calling onRequestPermissionsResult with the
        // recorded request code plays back the system's answer; only after that are the box and
        // the stored flag true.
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(box.isChecked());
        assertTrue(Prefs.getBoolean(Prefs.KEY_BLE_ADVERTISING));
    }
}
