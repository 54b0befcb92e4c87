/*
 * Connects the list view model to the activity. The activity observes the model's live intents,
 * dialogs and wireless sync errors and acts on them, and sync errors are renumbered into V3's
 * DeviceError codes.
 */
package listing;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel;

import tentacle.DeviceError;

/**
 * The list part of V3's device list screen, done by V2's list model: the paired devices and their
 * taps and holds (fragment.DeviceListFragment), the add-device dialog, the device screens it
 * opens, and wireless sync and recording on all devices. Its sync failures go to V3's view model.
 */
public class DeviceListView {
    public final DeviceListActivityViewModel listModel;

    public DeviceListView(DeviceListActivity activity, CoordinatorLayout root) {
        // Scoped to the activity, so the same model instance comes back after a configuration
        // change.
        listModel = new ViewModelProvider(activity).get(DeviceListActivityViewModel.class);
        // Lets the model react to the activity's lifecycle events by itself.
        activity.getLifecycle().addObserver(listModel);
        // Both intent streams start whatever activity the model emits, and only while the activity
        // is at least started.
        listModel.getSyncEIntentLive().observe(activity, activity::startActivity);
        listModel.getUsbSyncIntentLive().observe(activity, activity::startActivity);
        listModel.getAddDeviceDialogLive().observe(activity,
                dialog -> dialog.show(activity.getSupportFragmentManager(), "DISCOVER_DIALOG_FRAGMENT"));
        // V2 numbers firmware-too-old 4 and Track-E-recording 8; V3 8 and 9.
        listModel.getWirelessSyncErrorLive().observe(activity, error -> activity.viewModel.onError(new DeviceError(
                error.getErrorCode() == 4 ? 8 : error.getErrorCode() == 8 ? 9 : error.getErrorCode())));
    }
}
