/*
 * Lets the user choose between a USB path and a Bluetooth path. USB goes straight to MainActivity
 * with a flag extra. Bluetooth first runs the checks in checkPermissionsAndProceed: the location
 * permission that fits the platform level, then whether a location provider is on, then whether
 * Bluetooth is enabled, with a system request when it is not. The answers come back through
 * onRequestPermissionsResult and onActivityResult under request codes 1 to 3. A tapped button
 * turns orange until onResume or the limited-function dialog resets it, and a one-time support
 * alert is shown on start.
 */
package com.belrilix.sync.setup.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import timecode.sync.FontLoader;
import app.keys.SyncBleManager;

import com.belrilix.sync.setup.R;

public class StartScreenActivity extends AppCompatActivity {

    private Button bluetoothButton, usbButton;
    private ImageView bluetoothImageView, usbImageView;
    /**
     * Only ever set to true in this class. Once true, every later call of
     * checkPermissionsAndProceed reaches the Bluetooth step, even when that same call has just
     * shown a permission or location dialog.
     */
    private boolean locationReady = false;

    /**
     * Declared UI Elements onClickListeners and navigates to BluetoothTentaclesActivity
     */
    private void bindBluetoothSelection() {
        // The button turns orange on tap, and onResume or the limited-function dialog sets it back
        // to white. The image proceeds without changing any colour.
        this.bluetoothButton.setOnClickListener(view -> {
            bluetoothButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleLightOrange));
            checkPermissionsAndProceed();
        });
        this.bluetoothImageView.setOnClickListener(imageView -> {
            checkPermissionsAndProceed();
        });
    }

    /**
     * Declared UI Elements onClickListeners and navigates to MainActivity
     */
    private void bindUsbSelection() {
        this.usbButton.setOnClickListener(view -> {
            usbButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleLightOrange));
            openMainActivity();
        });
        this.usbImageView.setOnClickListener(imageView -> {
            openMainActivity();
        });
    }

    /**
     * Either the network provider or the GPS provider being on counts as enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only need one of these
        return(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Navigates to BluetoothTentaclesActivity
     */
    private void openBluetoothTentacles() {
        Intent intent = new Intent(getApplicationContext(), BluetoothTentaclesActivity.class);
        startActivity(intent);
    }

    /**
     * Checks the location permission and location services, then navigates to
     * BluetoothTentaclesActivity or asks the user to enable Bluetooth
     */
    private void checkPermissionsAndProceed() {
        // Android 10 and later need fine location, and versions 6 to 9 need coarse location. Below
        // version 6, permissions are granted at install, so location counts as ready. Request
        // codes 3 and 2 tell the answers apart in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.FineLocationPermissionTitleText);
                builder.setMessage(R.string.FineLocationPermissionMessageText);
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request runs when the explanation dialog is dismissed, whether by
                // OK or by back, so it always follows the explanation.
                builder.setOnDismissListener(dialog -> {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns the button only after show has been called; the null check
                // guards the colour change.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) button.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.tentacleOrange));
            } else if (!isLocationEnabled()) {
                promptLocationActivation();
            } else {
                locationReady = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.CoarseLocationPermissionTitleText);
                builder.setMessage(R.string.CoarseLocationPermissionMessageText);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(dialog -> {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) button.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.tentacleOrange));
            } else if (!isLocationEnabled()) {
                promptLocationActivation();
            } else {
                locationReady = true;
            }
        } else {
            locationReady = true;
        }
        // When Bluetooth is off, the system enable request starts with code 1, and
        // onActivityResult opens the list only if the user agrees.
        if (locationReady) {
            if (SyncBleManager.getInstance(getApplicationContext()).isBluetoothEnabled()) {
                openBluetoothTentacles();
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }

    /**
     * Navigates to MainActivity and tells it that USB was selected
     */
    private void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The key and value must match what MainActivity reads from its intent.
        intent.putExtra("com.belrilix.sync.setup.TENTACLE_USB_SELECTED", true);
        startActivity(intent);
    }

    private void openLocationSettings() {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(viewIntent);
    }

    private void resetButtonColors() {
        this.bluetoothButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        this.usbButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    }

    /**
     * Show "beta" message once. Uses Preferences to make sure, that the message can be shown only once.
     */
    private void showBetaAlertOnce() {
        // getPreferences uses a private file tied to this activity, so the flag is kept apart from
        // other activities' preferences.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        boolean alertShown = settings.getBoolean("beta_alert_shown", false);

        if (!alertShown) {
            SharedPreferences.Editor editor = settings.edit();
            // The flag is written before the dialog appears, so the dialog does not return on
            // later starts even if the app closes while it is open.
            editor.putBoolean("beta_alert_shown", true);
            editor.commit(); // Very important to save the preference

            // The dialog is shown only when this further commit of an empty edit returns true.
            if (settings.edit().commit()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Support");
                alertDialog.setMessage("If you encounter any issues with this app, please write to support@vendor.example");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.tentacleOrange));
            }
        }
    }

    private void showLocationLimitedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Functionality Limited");
        builder.setMessage("Since location access has not been granted, this app will not be able to discover Bluetooth Low Energy devices.");
        builder.setPositiveButton(android.R.string.ok, null);
        // Dismissing this dialog resets both button colours, ending the orange state left by a
        // Bluetooth tap that could not proceed.
        builder.setOnDismissListener(dialog -> resetButtonColors());
        builder.show();
    }

    private void promptLocationActivation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.LocationManagerActivationTitleText);
        builder.setMessage(R.string.LocationManagerActivationMessageText);
        // OK opens the system location settings. On return, only onResume runs, which resets
        // colours, so the user must tap Bluetooth again. Cancel explains the limitation instead.
        builder.setPositiveButton("Ok", (dialogInterface, i) -> openLocationSettings());
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> {
            showLocationLimitedDialog();
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user refusing to turn Bluetooth on, leaves the user on
        // this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            openBluetoothTentacles();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Called by the system when the activity is created.
     * This is where you should initialize your activity.
     *
     * @param savedInstanceState object to restore the state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        FontLoader.loadDefaultFont(this);

        //Asign variables to UI elements
        this.usbButton             = (Button) findViewById(R.id.selectUsbButton);
        this.bluetoothButton       = (Button) findViewById(R.id.selectBluetoothButton);
        this.bluetoothImageView    = (ImageView) findViewById(R.id.selectBluetoothImageView);
        this.usbImageView          = (ImageView) findViewById(R.id.selectUsbImageView);

        bindBluetoothSelection();
        bindUsbSelection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 2 (coarse) and 3 (fine location) come from checkPermissionsAndProceed. An
        // empty result array means the request was cancelled and counts as a denial.
        if (requestCode == 2 || requestCode == 3) {
            // When request is cancelled, the results array are empty
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // With permission granted but location off, the settings open. With both in place
                // nothing else happens here, and the next Bluetooth tap proceeds.
                if (!isLocationEnabled()) {
                    openLocationSettings();
                }
            } else {
                showLocationLimitedDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the orange colour that a tap left behind when the user returns from another
        // screen or from the settings.
        resetButtonColors();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to this screen, but the stored flag limits the alert to a
        // single showing.
        showBetaAlertOnce();
    }
}
