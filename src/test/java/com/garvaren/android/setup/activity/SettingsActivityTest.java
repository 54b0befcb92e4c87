/*
 * Drives SettingsActivity through Robolectric at chosen API levels and battery-exemption states,
 * and checks its preferences: the version and support mail, the licence page, clearing the device
 * list, night mode and the background-notification switch. open builds a fresh activity after
 * destroying the previous one. pref finds preferences in the fragment held at R.id.settings, and
 * click presses a button of the latest AlertDialog and returns its message. Build.VERSION.SDK_INT
 * is rewritten for each case and set back after each test, and the switch's stored value is read
 * through Prefs.
 */
package com.garvaren.android.setup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.service.BleScanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

import core.DeviceDatabase;
import fragment.LicenseFragment;
import standin.StandInAir;
import standin.StandInTentacle;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity activity;

    /**
     * Opens the screen as it would run on API level sdk; batteryOptimized false means the package
     * already counts as exempt from battery optimisations.
     */
    private void open(int sdk, boolean batteryOptimized) {
        if (screen != null) {
            // Only one screen stays alive, so pref and the dialog helpers always see the newest
            // one.
            screen.pause().stop().destroy();
        }
        // Set before the activity is built, so its setup reads this level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), !batteryOptimized);
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void realSdk() {
        // Puts the API level back to 35, the level the tests otherwise assume, so a rewritten
        // level does not carry into a later test in the same sandbox.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        // Works only while the settings fragment is shown; once the licence page replaces it, the
        // cast fails until back is pressed.
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    private static String click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the button dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        // Runs the work the button posted, such as the next dialog or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private boolean backgroundNotifications() {
        return Prefs.getBoolean(Prefs.KEY_BACKGROUND_NOTIFICATIONS);
    }

    @Test
    public void showsVersionContactsSupportOpensLicencesAndClearsDeviceList() {
        StandInAir.bringUp(new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01"),
                new StandInTentacle(StandInTentacle.TRACK_E, "Track E", "C0:FF:EE:00:00:02"));
        open(35, true);
        // The action bar must show the up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("1.0", pref("app_version").getSummary().toString());
        assertTrue(pref(Prefs.KEY_API_29_PREFERENCE).isVisible());

        pref("contact_support").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Sync Setup 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        pref("license_information").performClick();
        // Lets the fragment transaction to the licence page commit.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings) instanceof LicenseFragment);
        String licences = ((TextView) activity.findViewById(R.id.licenseText)).getText().toString();
        assertTrue(licences.contains("Material Components for Android 1.6.0") && licences.contains("Bouncy Castle"));
        // Back pops the licence page, so the settings fragment, and with it pref, work again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        pref("clear_device_list").performClick();
        assertEquals("All devices are removed from the list. Add them again to set them up.", click(DialogInterface.BUTTON_POSITIVE));
        // Two devices were brought up at the start, hence the count of 2.
        assertEquals("Removed 2 devices", ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceDatabase.getInstance().getEntries().isEmpty());
    }

    private void chooseNightMode(int mode) {
        ((ListPreference) pref("night_mode")).setValue(String.valueOf(mode));
        // After the looper runs, the activity is read again from the controller before the mode is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        activity = screen.get();
        assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void nightModeChangesTheScreenAndHoldsAtTheAppsStart() {
        // Screens that earlier tests in this sandbox left open would be recreated as well.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        open(35, true);
        chooseNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        chooseNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Light mode gives a white window background; the night value checked next must differ
        // from it.
        assertEquals(0xFFFFFFFF, App.resolveThemeColor(activity, android.R.attr.windowBackground));
        chooseNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        assertEquals(0xFF121212, App.resolveThemeColor(activity, android.R.attr.windowBackground));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // The next start of the app applies the stored choice.
        screen.pause().stop().destroy();
        // The mode is reset first, so the check below passes only if the app's onCreate applies
        // the stored choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backgroundNotificationsWaitForTheBatteryExemptionAndRunTheScanService() {
        open(35, true);
        CheckBoxPreference box = pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS);
        // The first click only asks; the box stays unchecked until the exemption is granted.
        box.performClick();
        assertFalse(box.isChecked());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
        // No service starts while the exemption is still missing.
        assertNull(shadowOf(app).getNextStartedService());

        // The screen leaves for the system settings, the exemption is granted there, and the
        // result arrives before the screen comes back; on resume the box is checked and the scan
        // service has started.
        screen.pause().stop();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(settings, 0, null);
        screen.restart().resume();
        assertTrue(box.isChecked());
        assertTrue(backgroundNotifications());
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Unchecking stops the service again.
        box.performClick();
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backgroundLocationIsAskedOnlyOnApi29And30() {
        // API 30, asked before: request in the app; denied, the setting stays off.
        open(30, false);
        // With a rationale due, the permission is requested inside the app.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND_LOCATION, true);
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without location access all the time there are no background notifications.", click(DialogInterface.BUTTON_POSITIVE));
        assertFalse(backgroundNotifications());
        assertNull(shadowOf(app).getNextStartedService());

        // Denied for good: the app's details page, or Decline.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND_LOCATION, false);
        // With no rationale due, the positive answer opens the app's details page instead of a
        // request.
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        // Declining leaves the setting off.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(backgroundNotifications());

        // Granted in the app: on.
        shadowOf(app).grantPermissions(BACKGROUND_LOCATION);
        // With the permission already granted no dialog appears, and the setting turns on at once.
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        assertTrue(backgroundNotifications());
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Below API 29 there is no such permission (and no monitoring settings).
        shadowOf(app).denyPermissions(BACKGROUND_LOCATION);
        // The grant was taken back just before, so the API 28 part cannot pass because of it.
        open(28, false);
        assertFalse(pref(Prefs.KEY_API_29_PREFERENCE).isVisible());
        // The stored value is still on from the grant above, so this click turns it off and the
        // next turns it on, with no permission step between.
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        assertFalse(backgroundNotifications());
        pref(Prefs.KEY_BACKGROUND_NOTIFICATIONS).performClick();
        assertTrue(backgroundNotifications());
    }
}
