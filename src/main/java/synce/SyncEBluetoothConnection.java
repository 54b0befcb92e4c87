/*
 * Hands the stored intent to the view model's handleIntent only when attach is called;
 * construction only keeps the intent and the model.
 */
package synce;

import android.content.Intent;

import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/**
 * Connection type 1: the device the list passed in its intent, over Bluetooth (the list's USB card
 * passes 0).
 */
public class SyncEBluetoothConnection implements SyncEConnection {
    private final Intent intent;
    private final SyncEViewModel model;

    public SyncEBluetoothConnection(Intent intent, SyncEViewModel model) {
        this.intent = intent;
        this.model = model;
    }

    @Override
    public void attach() {
        model.handleIntent(intent);
    }
}
