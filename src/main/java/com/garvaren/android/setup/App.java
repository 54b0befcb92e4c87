/*
 * Keeps the one Application object reachable statically, applies the stored night mode, registers
 * the scan notification channel and starts the BLE scan when the process starts. The scan service
 * is started as a foreground service and then bound through scanConnection. scanService is set
 * when the service connects and cleared on disconnect or release. reset() restarts the scan in
 * place when scanService is set, and starts and binds the service when it is not.
 */
package com.garvaren.android.setup;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.service.BleScanService;

import core.PermissionUtils;
import util.Prefs;

/**
 * The application: holds the process-wide instance that screens, view models and views use for
 * the application context, and resolves theme colour attributes. It runs the BLE scan in the
 * foreground service BleScanService (bound here) once Bluetooth and location access are granted.
 */
public class App extends Application {

    /**
     * Assigned in onCreate; before that it is null, and getAppContext() throws a
     * NullPointerException.
     */
    public static App instance;
    private BleScanService scanService;

    private final ServiceConnection scanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder leaves scanService null, so the next reset() starts and binds the
            // service again.
            if (binder instanceof BleScanService.LocalBinder) {
                scanService = ((BleScanService.LocalBinder) binder).getService();
                scanService.startScan(false, true, 0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanService = null;
        }
    };

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Resolves a theme attribute (such as android.R.attr.textColorSecondary or R.attr.colorWarning)
     * to a colour int in the theme of the given context.
     */
    public static int resolveThemeColor(Context context, int attrId) {
        // With resolveRefs, a colour resource is read through getColor and a colour written
        // directly in the theme comes from data; an unknown attribute leaves both at 0, so the
        // result is 0.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * (Re)starts the BLE scan, e.g. after a permission was granted: restarts it in the running
     * scan service, or starts and binds the service. Does nothing while permissions are missing.
     */
    public void reset() {
        if (!PermissionUtils.hasAllPermissions()) {
            return;
        }
        // While bound, only the scan is stopped and started again, with the same arguments as on
        // connect.
        if (scanService != null) {
            scanService.stopScan();
            scanService.startScan(false, true, 0);
            return;
        }
        // The scan itself begins in onServiceConnected, once the binding delivers the service.
        Intent intent = new Intent(this, BleScanService.class);
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, scanConnection, BIND_AUTO_CREATE);
    }

    /** The scan service stops (its notification's Stop): unbound so that it ends; reset() starts it again. */
    public void releaseScanService() {
        // The check keeps a second call from unbinding a connection that is no longer registered.
        if (scanService != null) {
            unbindService(scanConnection);
            scanService = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The night mode chosen in the settings (absent: as the system, the settings' default).
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(Prefs.getString(getString(R.string.preference_key_night_mode), String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))));
        // Channels exist only from API 26; the channel is registered before reset() starts the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "tentacleScanServiceNotificationChannel", getString(R.string.notification_tentacle_service_title),
                    NotificationManager.IMPORTANCE_LOW));
        }
        reset();
    }
}
