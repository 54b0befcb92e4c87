/*
 * One Runnable class whose behaviour depends on the owner's type and the kind. A view-model owner
 * runs a periodic refresh or an App reset, and an activity owner runs an App reset, the startup
 * prompt or a scan stop.
 */
package devicelist;

import com.garvaren.android.setup.App;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivityViewModel;

import tentacle.TentacleDeviceFactory;

/**
 * The device list's tasks. For the view model: 0 refresh (sync warning and button state, every
 * 600 ms), 1 scan (restarted on start, as stop ends it). For the screen: 0 scan, 1 startup
 * prompt, 2 stop scanning.
 */
public class DeviceListTask implements Runnable {
    private static final long REFRESH_MS = 600;
    private final Object owner;
    private final int kind;

    public DeviceListTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (owner instanceof DeviceListActivityViewModel) {
            DeviceListActivityViewModel model = (DeviceListActivityViewModel) owner;
            // Kind 0 posts itself again after every run, so once posted it repeats every 600 ms
            // until someone removes it from mainHandler.
            if (kind == 0) {
                // The warning is recomputed before the device state is updated on each tick.
                model.warningEvent.setValue(DeviceListActivityViewModel.getSyncWarning(model));
                model.updateDeviceState();
                model.mainHandler.postDelayed(this, REFRESH_MS);
            } else {
                App.getInstance().reset();
            }
        } else if (kind == 0) {
            App.getInstance().reset();
        } else if (kind == 1) {
            ((DeviceListActivity) owner).viewModel.showStartupPrompt();
        } else {
            // Kind 2 and any higher activity kind stop scanning.
            TentacleDeviceFactory.stopScanning();
        }
    }
}
