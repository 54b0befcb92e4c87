/*
 * Turns a toggle group's newly checked button into a Set All view model value, chosen by that
 * button's child index in the group.
 */
package setall;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;
import com.google.android.material.button.MaterialButtonToggleGroup;

/** Set All's toggle groups: 0 output level (mic, line), 1 auto mic (off, on), 2 frame rate. */
public class ToggleGroupHandler implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    private final SetAllFragment fragment;
    private final int kind;

    public ToggleGroupHandler(SetAllFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The uncheck half of a switch between buttons is ignored.
        if (!isChecked) {
            return;
        }
        int index = group.indexOfChild(group.findViewById(checkedId));
        SetAllViewModel model = fragment.viewModel;
        if (kind == 0) {
            // For output level, index 0 gives mic (1) and any other index gives line (0xFF). For
            // auto mic, only index 1 means on. For frame rate, the index goes straight into
            // FRAME_RATES, so index 3 is the 29.97 entry.
            model.outputLevel.setValue(index == 0 ? 1 : 0xFF);
        } else if (kind == 1) {
            model.autoMic.setValue(index == 1);
        } else {
            model.frameRateIndex.setValue(index);
        }
    }
}
