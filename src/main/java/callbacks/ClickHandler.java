/*
 * Serves as both click and touch listener, and a touch is handled exactly like a click. Kind 6
 * toggles Track E recording. Kind 2, and every other kind, shows the device icon chooser.
 */
package callbacks;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

import device.DeviceInfo;

/**
 * Clicks on a Track E screen, by kind: 5 the device icon (its icon chooser), 6 the record button (a touch: record,
 * or stop while recording; pending until the device reports its state); 2 the device icon of the Timebar's header
 * (target: the header pane; its screen hears the chosen icon).
 */
public class ClickHandler implements View.OnClickListener, View.OnTouchListener {
    private final int kind;
    private final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 6) {
            TrackEActivity activity = (TrackEActivity) target;
            // A null streaming value counts as not recording, so the command sent starts
            // recording.
            boolean recording = Boolean.TRUE.equals(activity.viewModel.isStreaming.getValue());
            // The button starts its transition now, before the device confirms its new state.
            activity.binding.recordButton.setTransition(true);
            // Sends 0 to stop while streaming and 1 to start otherwise.
            activity.viewModel.sendCommand((byte) (recording ? 0 : 1));
            return;
        }
        // For kind 2 the target is a fragment and its activity hosts the dialog. For any other
        // kind the target must itself be an Activity.
        Activity screen = kind == 2 ? ((Fragment) target).requireActivity() : (Activity) target;
        DeviceIconDialogFragment.newInstance(DeviceInfo.ICON_TYPES).show(screen.getFragmentManager(), "DeviceIconDialogFragment");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        onClick(view);
        // Returning true consumes the touch, so the view's own click handling does not also run.
        return true;
    }
}
