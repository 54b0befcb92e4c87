/*
 * Reacts to a Sync E switch being flipped. Only kind 0 acts: it greys out the level toggle group
 * while auto mic is on and passes the new state to the view model. Other kinds do nothing.
 */
package synce;

import android.widget.CompoundButton;

import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

/** 0: the auto mic switch; the level buttons are off while it is on. 1: the second switch (gone on a Sync E). */
public class SyncECheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SyncEActivity activity;
    private final int which;

    public SyncECheckedListener(SyncEActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (which == 0) {
            activity.binding.secondaryToggleGroup.setEnabled(!checked);
            activity.viewModel.setAutoMic(checked);
        }
    }
}
