/*
 * Observes Timebar view model values for the header pane. It casts each value by the kind fixed at
 * construction and updates the matching view, and it ignores a null value for every kind. Kinds
 * outside 1 to 7 ignore the value and reread the transport flags through
 * ControllerObserver.stateIcon, so the header and the controller pick the same icon.
 */
package timebar;

import android.view.View;

import androidx.lifecycle.Observer;

import app.keys.TentacleDevice;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.device.timebar.TimebarHeaderFragment;

import display.DisplayUtils;
import header.HeaderBinding;
import model.BatteryInfo;
import model.DeviceMode;
import timecode.sync.FrameRate;

/**
 * The header pane's observers, by kind: 1 label, 2 name, 3 icon, 4 battery, 5 mode, 6 frame
 * rate, 7 timecode source; 0 play state, 8 paused and 9 recording show the transport status icon.
 */
public class HeaderObserver implements Observer<Object> {
    /**
     * Indexed by the timecode source value: 0 internal, 1 external, 2 wireless.
     */
    private static final int[] SOURCES = {R.string.timebar_source_internal, R.string.timebar_source_external,
            R.string.timebar_source_wireless};
    private final TimebarHeaderFragment fragment;
    private final int kind;

    public HeaderObserver(TimebarHeaderFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        HeaderBinding binding = fragment.binding;
        // Skipping null keeps the casts and unboxing below from failing before a value has been
        // set.
        if (value == null) {
            return;
        }
        switch (kind) {
            case 1:
                binding.labelText.setText((String) value);
                break;
            case 2:
                binding.nameText.setText((String) value);
                break;
            case 3:
                binding.deviceIcon.setImageResource(DisplayUtils.getDeviceIcon((Byte) value, 0));
                break;
            case 4:
                BatteryInfo battery = (BatteryInfo) value;
                binding.batteryIcon.setImageResource(TentacleDevice.batteryIcon(battery.getPercent()));
                // The battery's toString serves as the accessibility description.
                binding.batteryIcon.setContentDescription(battery.toString());
                binding.chargingIcon.setVisibility(battery.isCharging() ? View.VISIBLE : View.GONE);
                break;
            case 5:
                binding.modeIcon.setImageResource(((DeviceMode) value).running ? R.drawable.status_connected_v3
                        : R.drawable.status_disconnected_v3);
                break;
            case 6:
                binding.framerateText.setText(fragment.getString(R.string.timebar_framerate, value.toString()));
                break;
            case 7:
                int source = (Integer) value;
                // A source out of range, such as 3 or -1, falls back to the internal label.
                binding.timecodeSourceText.setText(source >= 0 && source < SOURCES.length ? SOURCES[source] : R.string.timebar_source_internal);
                break;
            default:
                int icon = ControllerObserver.stateIcon(fragment.viewModel);
                binding.transportIcon.setImageResource(icon);
                // Icon 0 means stopped, so the view is hidden instead of being given resource 0.
                binding.transportIcon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
                break;
        }
    }
}
