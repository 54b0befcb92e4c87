/*
 * One instance per kind observes a view-model event, so each handles a single event's value type.
 * Visibility kinds pass a Boolean to show, the warning kind passes a WarningType, and the error
 * kind passes a DeviceError. The same class is the result callback for the permission settings
 * screen: kind 3's dialog launches scanPermissionLauncher, and the return lands in
 * onActivityResult.
 */
package devicelist;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;

import databinding.BottomSheetBinding;
import model.WarningType;
import tentacle.DeviceError;

/**
 * The device list screen's reactions to its view model (by number, see DeviceListActivity) and to
 * the permission screens (7, 18: scan again). The other numbers' events are ignored.
 */
public class DeviceListObserver implements Observer<Object>, ActivityResultCallback<ActivityResult> {
    private final DeviceListActivity activity;
    private final int kind;

    public DeviceListObserver(DeviceListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * The cast relies on the activity binding's bottomSheet field being a BottomSheetBinding. Each
     * call reads it again from the activity.
     */
    private BottomSheetBinding sheet() {
        return (BottomSheetBinding) activity.activityBinding.bottomSheet;
    }

    /**
     * Only Boolean.TRUE makes the view visible. Null, false or any non-Boolean value hides it with
     * GONE, which also frees its layout space.
     */
    private static void show(Object view, Object visible) {
        ((View) view).setVisibility(Boolean.TRUE.equals(visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 1:
                activity.startActivity((Intent) value);
                break;
            case 3:
                // OK opens this app's system details screen, where permissions are granted. Cancel
                // only closes the dialog and does not scan again.
                new AlertDialog.Builder(activity).setTitle(R.string.v3_device_list_prompt_title)
                        .setMessage(R.string.discover_dialog_request_permissions)
                        .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> activity.scanPermissionLauncher.launch(
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                        .setNegativeButton(R.string.generic_dialog_cancel, null).show();
                break;
            case 9:
                // A null value would make the enum switch in showWarning throw
                // NullPointerException.
                showWarning((WarningType) value);
                break;
            case 10:
                show(sheet().wirelessSyncButton, value);
                break;
            case 11:
                show(activity.activityBinding.banner, value);
                break;
            case 12:
                show(sheet().stopRecordingButton, value);
                break;
            case 13:
                show(sheet().setAllButton, value);
                break;
            case 14:
                show(sheet().syncButton, value);
                // The sync and record buttons always share one visibility.
                show(sheet().recordButton, value);
                break;
            case 15:
                show(sheet().resetButton, value);
                break;
            case 19:
                new AlertDialog.Builder(activity).setTitle(R.string.v3_device_list_error_title)
                        .setMessage(activity.getString(R.string.v3_device_list_error_message, ((DeviceError) value).code))
                        .setPositiveButton(R.string.generic_dialog_ok, null).show();
                break;
            default:
                break;
        }
    }

    /**
     * NO_WARNING and WIRELESS_SYNC_ACTIVE keep the surface colour. Every other warning switches
     * the toolbar to the warning colour, and any value not listed falls to the not-in-sync text.
     */
    private void showWarning(WarningType warning) {
        switch (warning) {
            case NO_WARNING:
                activity.setToolbarTitleAndColor(activity.getString(R.string.app_name), R.attr.colorSurface);
                break;
            case WIRELESS_SYNC_ACTIVE:
                activity.setToolbarTitleAndColor(activity.getString(R.string.message_warning_wireless_sync_active), R.attr.colorSurface);
                break;
            case NOT_ALL_GREEN_MODE:
                activity.setToolbarTitleAndColor(activity.getString(R.string.message_warning_green_mode), R.attr.colorWarning);
                break;
            case INCONSISTENT_FRAME_RATE:
                activity.setToolbarTitleAndColor(activity.getString(R.string.message_warning_inconsistent_framerate), R.attr.colorWarning);
                break;
            default:
                activity.setToolbarTitleAndColor(activity.getString(R.string.message_warning_not_in_sync), R.attr.colorWarning);
                break;
        }
    }

    /** Back from the app's permission settings: scan again and re-read the state. */
    @Override
    public void onActivityResult(ActivityResult result) {
        // The scan runs again before the state is re-read, so a permission granted in settings
        // takes effect without restarting the screen.
        activity.scanDelayRunner.run();
        activity.viewModel.updateDeviceState();
    }
}
