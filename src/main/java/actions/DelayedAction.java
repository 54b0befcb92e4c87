/*
 * Runs delayed work chosen by kind. Only kind 9 acts: for a Set All fragment, it marks the
 * phone-time hold as over and then sets the phone time through the fragment's view model.
 */
package actions;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

/** Delayed work picked by number. 9: the phone-time button was held long enough (Set All). */
public class DelayedAction implements Runnable {
    private final int kind;
    private final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 9) {
            SetAllFragment fragment = (SetAllFragment) target;
            fragment.viewModel.phoneTimeHeld.setValue(false);
            fragment.viewModel.setPhoneTime();
        }
    }
}
