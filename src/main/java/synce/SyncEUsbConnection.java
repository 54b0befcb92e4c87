/*
 * Attaches the Sync E view model to USB by passing handleIntent an otherwise empty intent whose
 * USB-selected extra is 0.
 */
package synce;

import android.content.Intent;

import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/** Connection type 0: the Tentacle on USB (also when the screen is opened by plugging one in). */
public class SyncEUsbConnection implements SyncEConnection {
    private final SyncEViewModel model;

    public SyncEUsbConnection(SyncEViewModel model) {
        this.model = model;
    }

    @Override
    public void attach() {
        model.handleIntent(new Intent().putExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", 0));
    }
}
