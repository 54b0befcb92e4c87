/*
 * Tests the start screen's two choices under Robolectric. Both tests use open, which builds the
 * screen and dismisses the one-time support notice it shows first. The USB test checks the intent
 * the USB button starts. The Bluetooth test denies location, walks through the explanation dialog
 * and delivers the denial itself, then expects the dialog that says functionality is limited.
 */
package com.belrilix.sync.setup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.belrilix.sync.setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

    /**
     * Fails at once if the first dialog is not the support notice, so that both tests start from
     * the same screen state.
     */
    private StartScreenActivity open() {
        ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup();
        // The one-time support notice is the first dialog.
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                .getText().toString().contains("support"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return controller.get();
    }

    @Test
    public void usbChoiceOpensTheDeviceScreenOverUsb() {
        StartScreenActivity activity = open();
        ((Button) activity.findViewById(R.id.selectUsbButton)).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The default is false, so the test fails when the extra is missing as well as when it is
        // false.
        assertTrue(started.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_USB_SELECTED", false));
    }

    @Test
    public void bluetoothChoiceWithLocationDeniedShowsFunctionalityLimited() {
        StartScreenActivity activity = open();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((Button) activity.findViewById(R.id.selectBluetoothButton)).performClick();
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is only made once the looper runs the work queued by the button
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the explanation asks for the permission; the user denies it.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Robolectric does not answer permission requests on its own, so the denial is delivered
        // by calling onRequestPermissionsResult with the recorded request code and permissions.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality Limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
