/*
 * Drives the phone-time button from raw touches. Press and release switch phoneTimeHeld on and
 * off, and when tapActs is false the fragment's timer runs only while the finger is down.
 */
package setall;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

/**
 * The phone-time button: with tapActs a tap sets the time; else it must be held until the
 * fragment's timer runs out (the border shows the hold).
 */
public class TouchHandler implements View.OnTouchListener {
    private final SetAllFragment fragment;
    private final boolean tapActs;

    public TouchHandler(SetAllFragment fragment, boolean tapActs) {
        this.fragment = fragment;
        this.tapActs = tapActs;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves a disabled button's touches unhandled.
        if (!view.isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.viewModel.phoneTimeHeld.setValue(true);
            if (!tapActs) {
                fragment.timer.start();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            fragment.timer.stop();
            fragment.viewModel.phoneTimeHeld.setValue(false);
            if (tapActs && event.getAction() == MotionEvent.ACTION_UP) {
                fragment.viewModel.setPhoneTime();
            }
        }
        // Every touch on an enabled button is consumed, so the view's own click handling never
        // runs.
        return true;
    }
}
