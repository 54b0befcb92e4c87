/*
 * Fades a screen's controls between enabled and disabled. It starts a delayed transition on the
 * root, then switches the whole view tree with AppInfo.setViewEnabled.
 */
package views;

import android.transition.TransitionManager;
import android.view.ViewGroup;

import util.AppInfo;

/** V3's device screens: a screen's controls fade between enabled and disabled. */
public final class ViewTransitions {
    private ViewTransitions() {
    }

    public static void animate(ViewGroup root, boolean enabled) {
        // Must come before the change: the transition records the current state now and animates
        // to what the views show on the next frame.
        TransitionManager.beginDelayedTransition(root);
        AppInfo.setViewEnabled(root, enabled);
    }
}
