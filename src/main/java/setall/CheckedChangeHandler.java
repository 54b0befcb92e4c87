/*
 * Writes a checkbox's new state straight into the Set All view model: kind 0 goes to setClock, and
 * any other kind goes to dropFrame.
 */
package setall;

import android.widget.CompoundButton;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

/** Set All's checkboxes: 0 the phone's time sets the clocks too, 1 drop frame. */
public class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    private final SetAllFragment fragment;
    private final int kind;

    public CheckedChangeHandler(SetAllFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /**
     * This also runs for the observer's own setChecked calls. No loop arises, because a checkbox
     * only calls back when its state really changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        (kind == 0 ? fragment.viewModel.setClock : fragment.viewModel.dropFrame).setValue(checked);
    }
}
