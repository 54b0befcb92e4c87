/*
 * Copies a seek bar position into the Set All view model. Kind 0 stores the position as an index
 * into HOURS, and any other kind stores LED_MIN plus the position.
 */
package setall;

import android.widget.SeekBar;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

/** Set All's seek bars: 0 auto power off (step), 1 the Track E's LED brightness limit. */
public class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    private final SetAllFragment fragment;
    private final int kind;

    public SeekBarHandler(SetAllFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are written, so the observer's own setProgress calls do not come back
        // here. Example: LED progress 230 stores 25 + 230 = 255.
        if (fromUser && kind == 0) {
            fragment.viewModel.powerOffIndex.setValue(progress);
        } else if (fromUser) {
            fragment.viewModel.ledBrightness.setValue(SetAllViewModel.LED_MIN + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
