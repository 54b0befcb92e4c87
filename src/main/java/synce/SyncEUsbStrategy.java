package synce;

import android.content.Intent;

import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/**
 * Connection type 1: the device the list passed in its intent, over Bluetooth (despite the name;
 * the list's USB card passes 0).
 */
public class SyncEUsbStrategy implements SyncEConnection {
    private final Intent intent;
    private final SyncEViewModel model;

    public SyncEUsbStrategy(Intent intent, SyncEViewModel model) {
        this.intent = intent;
        this.model = model;
    }

    @Override
    public void attach() {
        model.handleIntent(intent);
    }
}
