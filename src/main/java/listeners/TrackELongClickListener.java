/*
 * Handles a long press by giving haptic feedback and inverting one stored boolean preference,
 * whose key comes from the activity's string resources.
 */
package listeners;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

import util.Prefs;

/** Debug mode: a long press on the monitor toggle switches monitoring between earpiece and loudspeaker (as on V2's screen). */
public class TrackELongClickListener implements View.OnLongClickListener {
    private final TrackEActivity activity;

    public TrackELongClickListener(TrackEActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        String key = activity.getString(R.string.preference_key_earpiece_monitoring_enabled);
        // Reading and then writing the same key inverts it on each press; returning true consumes
        // the long press so no click follows it.
        Prefs.putBoolean(key, !Prefs.getBoolean(key));
        return true;
    }
}
