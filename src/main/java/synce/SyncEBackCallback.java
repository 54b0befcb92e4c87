/*
 * Handles back from construction on, replacing the default back action: sendDisconnectResult runs
 * before finish, so the activity reports before it closes.
 */
package synce;

import androidx.activity.OnBackPressedCallback;

import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

/** Back on the Sync E screen: the list learns the device was let go, then the screen closes. */
public class SyncEBackCallback extends OnBackPressedCallback {
    private final SyncEActivity activity;

    public SyncEBackCallback(SyncEActivity activity, int which) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.sendDisconnectResult();
        activity.finish();
    }
}
