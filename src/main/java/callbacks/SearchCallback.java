/*
 * Ends the add-device search on the screen. Success finishes the activity; failure swaps the
 * animation for the status view and a failure subtitle.
 */
package callbacks;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.ui.addDevice.AddNewDeviceActivity;

/**
 * The end of V3's add-device search: all devices added closes the screen (back to the list); a
 * failure stops the animation and shows it, the screen stays until Back.
 */
public class SearchCallback {
    private final AddNewDeviceActivity activity;

    public SearchCallback(AddNewDeviceActivity activity) {
        this.activity = activity;
    }

    public void onSearchFinished(boolean added) {
        if (added) {
            // Returns at once, so none of the failure views are touched on a screen that is
            // closing.
            activity.finish();
            return;
        }
        ((AnimationDrawable) ((ImageView) activity.binding.animation).getDrawable()).stop();
        // Stopping the animation requires the image view's drawable to be an AnimationDrawable.
        // Once stopped, the animation is hidden and the status view takes its place.
        activity.binding.animation.setVisibility(View.GONE);
        activity.binding.status.setVisibility(View.VISIBLE);
        ((TextView) activity.binding.subtitle).setText(R.string.add_device_v3_failed);
    }
}
