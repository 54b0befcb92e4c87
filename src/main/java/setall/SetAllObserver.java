/*
 * Mirrors one Set All view model value onto the fragment's views, with kind choosing the value and
 * the views. It reads fragment.binding and fragment.viewModel anew at each change, so both must be
 * set before values are observed. Kinds 2, 3 and 12, and any other kind, all recompute which
 * controls are enabled from inProgress and both device counts.
 */
package setall;

import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

import databinding.SetAllFragmentBinding;

/**
 * Shows Set All's values (see SetAllViewModel): 0 output level, 1 result, 2 Sync Es, 3 Track Es,
 * 4 progress, 5 clock checkbox, 6 held button, 7 frame rate, 8 drop frame, 9 auto mic,
 * 10 auto power off, 11 LED brightness, 12 in progress.
 */
public class SetAllObserver implements Observer<Object> {
    private final SetAllFragment fragment;
    private final int kind;

    public SetAllObserver(SetAllFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        SetAllFragmentBinding binding = fragment.binding;
        SetAllViewModel model = fragment.viewModel;
        // idle is true when inProgress is false or null.
        boolean idle = !Boolean.TRUE.equals(model.inProgress.getValue());
        switch (kind) {
            case 0:
                // Only level 1 selects mic; any other level, such as 0xFF, selects line.
                binding.levelGroup.checkSilently((Integer) value == 1 ? binding.micButton.getId() : binding.lineButton.getId());
                break;
            case 1:
                Toast.makeText(fragment.requireActivity(), (String) value, Toast.LENGTH_LONG).show();
                break;
            case 5:
                binding.clockCheckBox.setChecked((Boolean) value);
                break;
            case 6:
                fragment.setFocusBorder(binding.phoneTimeButton, (Boolean) value);
                break;
            case 7:
                // The value is the rate button's child index, so the group's children must follow
                // FRAME_RATES. The drop frame row shows only at index 3.
                binding.rateGroup.checkSilently(binding.rateGroup.getChildAt((Integer) value).getId());
                binding.dropFrameRow.setVisibility((Integer) value == 3 ? View.VISIBLE : View.GONE);
                break;
            case 8:
                binding.dropFrameCheckBox.setChecked((Boolean) value);
                break;
            case 9:
                binding.autoMicGroup.checkSilently(((Boolean) value ? binding.autoMicOnButton : binding.autoMicOffButton).getId());
                break;
            case 10:
                binding.powerOffSeekBar.setProgress((Integer) value);
                // Example: index 2 shows HOURS[2], which is 8 hours.
                binding.powerOffValueText.setText(fragment.getString(R.string.set_all_hours, SetAllViewModel.HOURS[(Integer) value]));
                break;
            case 11:
                // Progress counts from LED_MIN. A value of 255 gives progress 230 and shows
                // 255*100/255 = 100 percent. The minimum of 25 shows 9 percent, because of integer
                // division.
                binding.ledSeekBar.setProgress((Integer) value - SetAllViewModel.LED_MIN);
                binding.ledValueText.setText(fragment.getString(R.string.set_all_percent, (Integer) value * 100 / 255));
                break;
            case 4:
                // null means no run, so the button shows its apply text again.
                binding.setAllButton.setText(value == null ? fragment.getString(R.string.set_all_apply) : (String) value);
                break;
            default:
                // 2, 3, 12: what can be set now
                binding.setAllButton.setEnabled(idle && model.syncECount.getValue() + model.trackECount.getValue() > 0);
                binding.phoneTimeButton.setEnabled(idle && model.syncECount.getValue() > 0);
                binding.ledSeekBar.setEnabled(idle && model.trackECount.getValue() > 0);
                break;
        }
    }
}
