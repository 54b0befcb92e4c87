/*
 * Inflates the activity_track_e layout and looks up its views once: the icon and monitor toggle,
 * the tab pager, the locked, unlocked and flash views, the status, name, state, percent and
 * bitrate texts, the format, limiter, low-cut and level icons, and the level meter. inflate is the
 * only way to build it, and getRoot returns the view to show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.LevelMeterView;
import com.garvaren.android.setup.view.ToggleImageButton;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of layout activity_track_e (written by hand: no data-binding compiler here).
 */
public class ActivityTrackEBinding {
    private final View root;
    public final ImageView deviceIcon;
    public final ToggleImageButton monitorButton;
    public final ViewPager2 pager;
    public final TabLayout tabLayout;
    public final View lockedView;
    public final View unlockedView;
    public final View flashView;
    public final TextView statusText;
    public final TextView deviceNameText;
    public final TextView stateText;
    public final TextView percentText;
    public final TextView bitrateText;
    public final ImageView formatIcon;
    public final ImageView limiterIcon;
    public final ImageView lowCutIcon;
    public final ImageView levelIcon;
    public final LevelMeterView levelMeter;

    /**
     * The field types are taken from the assignment, so an id bound to a view of another class
     * fails with a ClassCastException when the binding is built. An id that is missing from the
     * layout gives null.
     */
    private ActivityTrackEBinding(View root) {
        this.root = root;
        deviceIcon = root.findViewById(R.id.deviceIcon);
        monitorButton = root.findViewById(R.id.monitorButton);
        pager = root.findViewById(R.id.pager);
        tabLayout = root.findViewById(R.id.tabLayout);
        lockedView = root.findViewById(R.id.lockedView);
        unlockedView = root.findViewById(R.id.unlockedView);
        flashView = root.findViewById(R.id.flashView);
        statusText = root.findViewById(R.id.statusText);
        deviceNameText = root.findViewById(R.id.deviceNameText);
        stateText = root.findViewById(R.id.stateText);
        percentText = root.findViewById(R.id.percentText);
        bitrateText = root.findViewById(R.id.bitrateText);
        formatIcon = root.findViewById(R.id.formatIcon);
        limiterIcon = root.findViewById(R.id.limiterIcon);
        lowCutIcon = root.findViewById(R.id.lowCutIcon);
        levelIcon = root.findViewById(R.id.levelIcon);
        levelMeter = root.findViewById(R.id.levelMeter);
    }

    /**
     * Not attached to any parent. The caller adds getRoot() wherever it is shown.
     */
    public static ActivityTrackEBinding inflate(LayoutInflater inflater) {
        return new ActivityTrackEBinding(inflater.inflate(R.layout.activity_track_e, null, false));
    }

    public View getRoot() {
        return root;
    }
}
