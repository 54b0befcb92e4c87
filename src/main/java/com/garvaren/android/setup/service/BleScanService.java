/*
 * Foreground service that keeps Bluetooth LE scanning running. Clients bind to reach the instance
 * through LocalBinder and call startScan or stopScan, which forward to the BleScanner singleton.
 * Starting the service posts a persistent notification whose stop action sends this same service a
 * stop intent. That intent, or a scan that fails to start, leads to cancelService, which stops the
 * scanner, tells App to release the service, and stops it.
 */
package com.garvaren.android.setup.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.activity.DeviceListActivity;

import core.BleScanner;
import logging.Logger;

public class BleScanService extends Service {
    public class LocalBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }

    /**
     * Every bind gets the same binder, and getService hands out this instance directly, so only
     * callers in the same process can use it.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop requests come from the notification's own action button, which is built below with
        // this same action string.
        if ("TENTACLE_SETUP_SCAN_SERVICE_STOP_SERVICE".equals(intent.getAction())) {
            cancelService();
            return START_NOT_STICKY;
        }

        Intent notificationIntent = new Intent(this, DeviceListActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent, and FLAG_IMMUTABLE is
        // required for PendingIntents from API 31 on.
        PendingIntent cancelIntent =
                PendingIntent.getService(
                        this,
                        0,
                        new Intent(this, BleScanService.class).setAction("TENTACLE_SETUP_SCAN_SERVICE_STOP_SERVICE"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                );

        Notification notification = new NotificationCompat.Builder(this, "tentacleScanServiceNotificationChannel")
                .setContentTitle(getString(R.string.notification_tentacle_service_title))
                .setSmallIcon(R.drawable.ic_tts_notification_logo)
                .setContentIntent(pendingIntent)
                .addAction(0, getString(R.string.notifications_tentacle_service_stop_button), cancelIntent)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The startForeground overload that takes a service type exists only from API 29,
            // hence the branch; the notification id passed must be nonzero.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, notification);
        }

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void startScan(boolean withLegacyScanFilter, boolean showErrorDialog, int scanDelayMode) {
        // If the scanner refuses to start, the service has nothing to do, so it shuts itself down.
        if (!BleScanner.getInstance().startScan(withLegacyScanFilter, showErrorDialog, scanDelayMode)) {
            Logger.error("Could not start scanning. Stopping service");
            cancelService();
        }
    }

    public void stopScan() {
        BleScanner.getInstance().stopScan();
    }

    public void cancelService() {
        Logger.info("called to cancel service");
        // Scanning is stopped before the service stops itself, so no scan is left running once it
        // ends.
        stopScan();
        App.getInstance().releaseScanService();
        stopSelf();
    }
}
