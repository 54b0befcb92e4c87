/*
 * Reads and writes app settings by the KEY_ names in the default SharedPreferences of
 * App.getAppContext(). Every call fetches the preferences anew. Writes use apply(), so a value is
 * visible to reads at once and reaches storage later.
 */
package util;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.garvaren.android.setup.App;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class Prefs {
    /** Set once the permissions were asked for on the first start. */
    public static final String KEY_PERMISSIONS_REQUESTED = "permissions_requested";
    /** The USB Tentacle entry is shown in the device list (added in the add-device dialog). */
    public static final String KEY_WIRELESS_SYNC = "wireless_sync";
    /**
     * The sync and record buttons act on a tap; when false they act only when held ("safe
     * mode"). The settings' checkbox, on until set.
     */
    public static final String KEY_SYNC_ENABLED = "sync_enabled";
    /** Scanning goes on in the background with a notification (the settings' checkbox). */
    public static final String KEY_BACKGROUND_NOTIFICATIONS = "background_notifications";
    /** V3: the phone advertises over Bluetooth LE (the settings' checkbox; needs BLUETOOTH_ADVERTISE and POST_NOTIFICATIONS). */
    public static final String KEY_BLE_ADVERTISING = "ble_advertising";
    /** The settings shown only from API 29 on (audio monitoring over an L2CAP channel). */
    public static final String KEY_API_29_PREFERENCE = "api_29_preferences";
    /** Set once the device list (V3) was first shown. */
    public static final String KEY_FIRST_RUN = "first_run";
    /** V3's device list reads it on start (auto start); Set All's phone-time button acts on a tap (V3's settings' checkbox, off until set). */
    public static final String KEY_AUTO_START = "auto_start";

    /** The Track E screen starts and stops audio monitoring by the proximity sensor (phone at the ear). */
    public static final String KEY_MONITORING_AUTOSTART = "monitoring_autostart";
    /** The Track E's monitoring bitrate (kbit/s) when the last monitoring ended: the next one starts there. */
    public static final String KEY_MONITORING_START_BITRATE = "monitoring_start_bitrate";

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    /**
     * A key never written reads false here; a key stored with another type makes getBoolean throw
     * ClassCastException.
     */
    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * apply() updates memory at once and the file in the background, and reports no failure to
     * store.
     */
    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * defaultValue comes back only when the key is missing.
     */
    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
