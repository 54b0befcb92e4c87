/*
 * Reflects how long a press has been held on a progress bar looked up in the root view.
 */
package progress;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.belrilix.sync.setup.R;

/**
 * The bar that fills while a button is held down (the screen's R.id.holdProgress); hidden when
 * the press ends or the hold is complete.
 */
public class ProgressDisplay {
    private final ProgressBar bar;

    public ProgressDisplay(Activity activity, View root) {
        bar = root.findViewById(R.id.holdProgress);
    }

    public void update(long ms, long holdTime, boolean longPress) {
        bar.setMax((int) holdTime);
        bar.setProgress((int) ms);
        // 500 ms of a 1500 ms hold fills a third of the bar; at 0 ms, or once longPress is true,
        // the bar hides but keeps its space in the layout.
        bar.setVisibility(ms > 0 && !longPress ? View.VISIBLE : View.INVISIBLE);
    }
}
