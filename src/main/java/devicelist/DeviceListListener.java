/*
 * Passes each DeviceError to the view model's onError unchanged.
 */
package devicelist;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivityViewModel;

import commands.DeviceErrorListener;
import tentacle.DeviceError;

/** The device list view model as a listener of the device factory: errors go to its onError. */
public class DeviceListListener implements DeviceErrorListener {
    private final DeviceListActivityViewModel model;

    public DeviceListListener(DeviceListActivityViewModel model) {
        this.model = model;
    }

    @Override
    public void onError(DeviceError error) {
        model.onError(error);
    }
}
