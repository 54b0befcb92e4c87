/*
 * Keeps one process-wide instance bound to the application context and switches the scan service
 * on or off with an explicit intent. setEnabled may be called repeatedly. Starting a running
 * service only delivers another start, and stopping a stopped one has no effect.
 */
package core;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.garvaren.android.setup.service.BleScanService;

/**
 * Background notifications: while enabled, the scan service BleScanService runs as a started
 * foreground service (with its notification), so scanning goes on when the app is in the
 * background; disabling stops it.
 */
public class BackgroundSync {
    private static BackgroundSync instance;
    private final Context context;

    private BackgroundSync(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundSync getInstance(Context context) {
        // Compares against the application context rather than the caller's, so any Activity or
        // Service context yields the same instance and no short-lived context is retained.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackgroundSync(context.getApplicationContext());
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        Intent intent = new Intent(context, BleScanService.class);
        if (enabled) {
            // The platform requires a service started this way to call startForeground soon after,
            // or it is stopped.
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.stopService(intent);
        }
    }
}
