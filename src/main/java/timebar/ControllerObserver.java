/*
 * Observes the Timebar view model for the controller pane. Kinds 1 and 2 use the observed value
 * directly. Every other kind ignores the value and redraws the whole pane from the model's current
 * recording, playing, paused and connection values, so one redraw routine serves any of those
 * changes.
 */
package timebar;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.device.timebar.TimebarControllerFragment;

import controls.ControllerBinding;

/**
 * The controller pane's observers, by kind: 1 and 2 enable the secondary and primary buttons; 0
 * paused, 3 controls refresh, 4 recording and 5 play state show the device's transport status
 * and connection, and the buttons' actions.
 */
public class ControllerObserver implements Observer<Object> {
    private final TimebarControllerFragment fragment;
    private final int kind;

    public ControllerObserver(TimebarControllerFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /** The icon of the device's transport status, 0 for none (stopped). */
    static int stateIcon(TimebarViewModel model) {
        return Boolean.TRUE.equals(model.recordingEvent.getValue()) ? R.drawable.icon_header_record
                : Boolean.TRUE.equals(model.playState.getValue()) ? R.drawable.icon_header_play
                : Boolean.TRUE.equals(model.paused.getValue()) ? R.drawable.icon_header_pause : 0;
    }

    @Override
    public void onChanged(Object value) {
        ControllerBinding binding = fragment.binding;
        TimebarViewModel model = fragment.viewModel;
        if (kind == 1) {
            // The observed value must be a non-null Boolean here.
            binding.secondaryButton.setEnabled((Boolean) value);
            return;
        } else if (kind == 2) {
            binding.primaryButton.setEnabled((Boolean) value);
            return;
        }
        boolean recording = Boolean.TRUE.equals(model.recordingEvent.getValue());
        boolean playing = Boolean.TRUE.equals(model.playState.getValue());
        boolean paused = Boolean.TRUE.equals(model.paused.getValue());
        binding.stateText.setText(recording ? R.string.timebar_state_recording : playing ? R.string.timebar_state_playing
                : paused ? R.string.timebar_state_paused : R.string.timebar_state_stopped);
        Object state = model.connectionState.getValue();
        // Connection state 3 reads as connected, null or 0 as disconnected, and any other value as
        // connecting.
        binding.connectionText.setText(Integer.valueOf(3).equals(state) ? R.string.timebar_connected
                : state == null || Integer.valueOf(0).equals(state) ? R.string.timebar_disconnected : R.string.timebar_connecting);
        binding.stateIcon.setImageResource(stateIcon(model));
        binding.primaryButton.setText(playing ? R.string.timebar_pause : paused ? R.string.timebar_resume : R.string.timebar_play);
        // Any active transport turns the secondary button into stop; it offers record only when
        // all three flags are false.
        binding.secondaryButton.setText(recording || playing || paused ? R.string.timebar_stop : R.string.timebar_record);
    }
}
