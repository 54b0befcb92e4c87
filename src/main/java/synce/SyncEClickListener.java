/*
 * Dispatches the Sync E screen's button clicks by the kind fixed at construction. Kinds 1 and 3
 * open dialogs on the support fragment manager. Kind 2 and the remaining kinds call the view
 * model. Kind 0 opens the icon picker only when a connection type is known and not 0.
 */
package synce;

import android.view.View;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

import device.DeviceInfo;
import dialog.UserbitsDialogFragment;
import dialog.WirelessMasterSyncDialogFragment;
import logging.Logger;

/** 0 header image: icon (Bluetooth only); 1 user bits; 2 timecode from the phone; 3 wireless master sync; 4 rename. */
public class SyncEClickListener implements View.OnClickListener {
    private final SyncEActivity activity;
    private final int which;

    public SyncEClickListener(SyncEActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        switch (which) {
            case 0:
                Integer type = activity.viewModel.connectionType.getValue();
                // A null type means the connection is not known yet, and 0 is USB; both log an
                // error and return without showing the picker.
                if (type == null || type == 0) {
                    Logger.error("device icons are not supported for unknown connection type or usb connection");
                    return;
                }
                DeviceIconDialogFragment.newInstance(DeviceInfo.ICON_TYPES).show(activity.getFragmentManager(), "DeviceIconDialogFragment");
                break;
            case 1:
                new UserbitsDialogFragment().show(activity.getSupportFragmentManager(), "userbitsDialog");
                break;
            case 2:
                activity.viewModel.setPhoneTime();
                break;
            case 3:
                new WirelessMasterSyncDialogFragment().show(activity.getSupportFragmentManager(), "wireless_master_sync_dialog");
                break;
            // Any kind other than 0 to 3 falls here and renames the device to the name field's
            // current text.
            default:
                activity.viewModel.renameDevice(activity.binding.textInput.getText().toString());
                break;
        }
    }
}
