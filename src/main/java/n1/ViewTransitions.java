package n1;

import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

/** V3's device screens: a screen's controls fade between enabled and disabled. */
public final class ViewTransitions {
    private ViewTransitions() {
    }

    public static void animate(ViewGroup root, boolean enabled) {
        TransitionManager.beginDelayedTransition(root);
        setEnabled(root, enabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }
}
