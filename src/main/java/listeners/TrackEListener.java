/*
 * Holds the Track E activity in a public final field, so whatever owns a listener can reach that
 * screen.
 */
package listeners;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

/** A listener of the Track E screen (TentacleToggleImageButton reaches the screen through it). */
public class TrackEListener {
    public final TrackEActivity activity;

    public TrackEListener(TrackEActivity activity) {
        this.activity = activity;
    }
}
