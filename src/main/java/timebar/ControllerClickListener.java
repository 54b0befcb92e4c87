/*
 * Forwards a click on one of the controller's two buttons to the fragment's view model. Kind 0
 * goes to the primary handler and every other kind to the secondary one.
 */
package timebar;

import android.view.View;

import com.garvaren.android.setup.ui.device.timebar.TimebarControllerFragment;

/** The controller's buttons: 0 primary (play / pause), 1 secondary (record / stop). */
public class ControllerClickListener implements View.OnClickListener {
    private final TimebarControllerFragment fragment;
    private final int kind;

    public ControllerClickListener(TimebarControllerFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            fragment.viewModel.onPrimaryButton();
        } else {
            fragment.viewModel.onSecondaryButton();
        }
    }
}
