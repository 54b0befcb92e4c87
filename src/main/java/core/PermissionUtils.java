/*
 * Answers permission and service checks from the application context, so they work without an
 * Activity. Nothing here requests a permission; the methods only report the current state.
 */
package core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.garvaren.android.setup.App;

/**
 * What the app may do now: the runtime permissions that Bluetooth LE scanning and connecting
 * need, and the location service.
 */
public class PermissionUtils {

    private static boolean granted(String permission) {
        // Reports the grant state at the moment of the call; a permission the user revokes later
        // turns this false on the next check.
        return App.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** BLUETOOTH_SCAN and BLUETOOTH_CONNECT from API 31; before that they are install-time. */
    public static boolean hasBluetoothPermissions() {
        // Both are required from API 31; either one alone counts as missing.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Fine location from API 29, coarse before (as the device list asks for them). */
    public static boolean isLocationPermissionGranted() {
        return granted(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Whether the location service is on. Its one caller raises the "storage permission" event,
     * which the device list answers with the location-service alert (turn location on).
     */
    public static boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Reported as on when there is no LocationManager, or below API 28, where
        // isLocationEnabled does not exist; only newer systems are really checked.
        return locationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || locationManager.isLocationEnabled();
    }

    public static boolean hasAllPermissions() {
        // The location service is not part of this check; callers test it separately with
        // isLocationServiceEnabled.
        return hasBluetoothPermissions() && isLocationPermissionGranted();
    }
}
