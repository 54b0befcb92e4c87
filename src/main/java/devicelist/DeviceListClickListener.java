/*
 * Turns taps on the device list's buttons into actions, with one listener instance per button,
 * told apart by kind. Some kinds act on the activity's view model or list model, and others open a
 * dialog or toggle the bottom sheet.
 */
package devicelist;

import android.content.Intent;
import android.view.View;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.garvaren.android.setup.ui.settings.SettingsActivity;
import com.garvaren.android.setup.ui.deviceList.setAll.SetAllActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dialog.WirelessSyncAllDialog;

/**
 * The device list's clicks: 0 settings, 1 add device, 2 sheet open/close, 3 stop recording on all,
 * 4 reset all to the phone's time, 5 wireless sync all (frame rate dialog), 6 Set All.
 */
public class DeviceListClickListener implements View.OnClickListener {
    private final DeviceListActivity activity;
    private final int kind;

    public DeviceListClickListener(DeviceListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.viewModel.navigateEvent.setValue(new Intent(activity, SettingsActivity.class));
                break;
            case 1:
                activity.listBinding.listModel.showAddDeviceDialog();
                break;
            case 2:
                BottomSheetBehavior sheet = activity.bottomSheetBehavior;
                // Only the expanded state collapses the sheet. Every other state, including
                // collapsed, dragging or hidden, expands it.
                sheet.setState(sheet.getState() == BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;
            case 3:
                activity.listBinding.listModel.stopRecordingAll();
                break;
            case 4:
                activity.listBinding.listModel.startWirelessSyncAll();
                break;
            case 5:
                // The dialog is shown under this tag in the activity's fragment manager.
                new WirelessSyncAllDialog().show(activity.getSupportFragmentManager(), "WIRELESS_SYNC_ALL_DIALOG_FRAGMENT");
                break;
            // Kind 6 and any unlisted kind open the Set All screen.
            default:
                activity.viewModel.navigateEvent.setValue(new Intent(activity, SetAllActivity.class));
                break;
        }
    }
}
