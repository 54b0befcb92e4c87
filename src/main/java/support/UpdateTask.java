/*
 * For kind 1, rebuilds the device list rows, one DeviceItem per paired record in database order,
 * and posts them to the target's devices. Any other kind does nothing.
 */
package support;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivityViewModel;

import java.util.ArrayList;

import core.DeviceDatabase;
import status.DeviceItem;
import timecode.sync.DeviceDatabase.DeviceRecord;

/** Update 1: the device list view model's rows from the paired devices. */
public class UpdateTask implements Runnable {
    private final int kind;
    private final Object target;

    public UpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Here target must be a DeviceListActivityViewModel, and setValue must run on the main
        // thread.
        if (kind == 1) {
            ArrayList<DeviceItem> items = new ArrayList<>();
            for (DeviceRecord entry : DeviceDatabase.getInstance().getEntries()) {
                items.add(new DeviceItem(entry));
            }
            ((DeviceListActivityViewModel) target).devices.setValue(items);
        }
    }
}
