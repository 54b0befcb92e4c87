/*
 * Turns a checked button in a Sync E toggle group into a view model setting, using the button's
 * position in the group.
 */
package synce;

import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;
import com.google.android.material.button.MaterialButtonToggleGroup;

/** 0: auto power off after 2, 4, 8 or 12 hours; 1: output level mic (1) or line (-1, sent as 255). */
public class SyncEToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    private static final byte[] HOURS = {2, 4, 8, 12};
    private final SyncEActivity activity;
    private final int which;

    public SyncEToggleListener(SyncEActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The unchecking of the previous button is ignored.
        if (!isChecked) {
            return;
        }
        // The child index picks the value. In group 0, index 2 gives HOURS[2] = 8. In group 1,
        // index 0 sends 1 and any other index sends -1.
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (which == 0) {
            activity.viewModel.setAutoPowerOff(HOURS[index]);
        } else {
            activity.viewModel.setOutputLevel(index == 0 ? 1 : -1);
        }
    }
}
