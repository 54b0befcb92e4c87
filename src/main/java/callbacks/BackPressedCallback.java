/*
 * Takes Back as soon as it is created. Kind 2 disconnects the Track E screen and kind 1 sets the
 * screen's disconnect result. After that, every kind finishes the activity.
 */
package callbacks;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

import device.DisconnectHost;

/** Back on a device screen, by kind: 2 the Track E screen, 1 the Timebar screen; each leaves its device. */
public class BackPressedCallback extends OnBackPressedCallback {
    private final Activity activity;
    private final int kind;

    public BackPressedCallback(Activity activity, int kind) {
        // true enables the callback at once, so it handles Back instead of the default behaviour.
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        if (kind == 2) {
            ((TrackEActivity) activity).disconnect();
        } else if (kind == 1) {
            ((DisconnectHost) activity).setDisconnectResult();
        }
        // Runs for every kind, including kinds with no step above.
        activity.finish();
    }
}
