/*
 * Routes a view click to the action chosen by kind. Only kind 11 acts: it casts the target to the
 * Set All fragment and runs setAll on that fragment's view model.
 */
package actions;

import android.view.View;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

/** Clicks picked by number. 11: Set All's button that sets the chosen values on all devices. */
public class ClickAction implements View.OnClickListener {
    private final int kind;
    private final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 11) {
            ((SetAllFragment) target).viewModel.setAll();
        }
    }
}
