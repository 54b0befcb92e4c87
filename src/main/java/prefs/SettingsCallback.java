/*
 * Handles two settings events in one object. A permission-request result turns on BLE advertising.
 * A preference click hands the context to SupportHelper.contactSupport for kind 2, or for any
 * other kind opens a confirm dialog that deletes every stored device.
 */
package prefs;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.ui.settings.SettingsFragment;

import java.util.Map;

import core.DeviceDatabase;
import util.Prefs;
import util.SupportHelper;

/**
 * V3's settings actions. 0: the answer to the Bluetooth advertising permissions (granted: the
 * checkbox goes on and advertising starts); 1: clear the device list after a confirm; 2: contact support.
 */
public class SettingsCallback implements ActivityResultCallback<Map<String, Boolean>>, Preference.OnPreferenceClickListener {
    private final SettingsFragment fragment;
    private final int kind;

    public SettingsCallback(SettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> granted) {
        // The granted map is not read; the fragment rechecks both permissions, so advertising
        // turns on only when both are held, and otherwise nothing changes.
        if (fragment.hasBluetoothAdvertisePermission() && fragment.hasNotificationPermission()) {
            fragment.setCheckBoxSilently(Prefs.KEY_BLE_ADVERTISING, true);
            fragment.applyBleAdvertising();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (kind == 2) {
            new SupportHelper().contactSupport(fragment.requireContext());
            return true;
        }
        // Deletion runs only when the positive button is pressed, and its returned count fills the
        // toast text; cancel just closes the dialog.
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.generic_warning)
                .setMessage(R.string.settings_activity_remove_all_devices_message)
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .setPositiveButton(R.string.generic_confirm, (dialog, button) -> Toast.makeText(fragment.getContext(),
                        fragment.getString(R.string.settings_activity_removed_all_devices_toast,
                                String.valueOf(DeviceDatabase.getInstance().deleteAllDevices())), Toast.LENGTH_LONG).show())
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
