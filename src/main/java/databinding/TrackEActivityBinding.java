/*
 * Receives the Track E screen's root and nineteen views that the caller has already found, then
 * casts fourteen of them to their real widget types and keeps those in typed fields. No inflation
 * or lookup happens here. The two toggle fields end up as one view.
 */
package databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.garvaren.android.setup.view.LevelMeterView;
import com.garvaren.android.ui.TentacleRecordButton;
import com.garvaren.android.ui.TentacleToggleImageButton;
import com.google.android.material.tabs.TabLayout;

/** View binding of V3's layout activity_track_e_v3 (by hand; V2's screen has ActivityTrackEBinding). */
public class TrackEActivityBinding {
    public final LinearLayout root;
    public final TextView batteryText;
    public final ImageButton iconButton;
    public final TentacleToggleImageButton toggleButton;
    /** The toggle under the name TentacleToggleImageButton uses. */
    public final TentacleToggleImageButton trackEToggle;
    public final ImageView levelIcon;
    public final TextView bitrateText;
    public final ImageView formatIcon;
    public final LevelMeterView levelMeter;
    public final ImageView limiterIcon;
    public final ProgressBar loadingProgress;
    public final TextView nameText;
    public final TentacleRecordButton recordButton;
    public final TextView statusText;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;

    /**
     * The arguments are plain Views and are cast here, so a view of the wrong class throws a
     * ClassCastException in this constructor. headerImage, headerTexts, proximityRow, recordRow
     * and footerLabel are accepted but not stored.
     */
    public TrackEActivityBinding(LinearLayout root, View battery, View icon, View toggle, View level, View headerImage, View bitrate,
            View headerTexts, View format, View meter, View loading, View name, View proximityRow, View record, View recordRow,
            View status, View limiter, View footerLabel, View tabs, View pager) {
        this.root = root;
        batteryText = (TextView) battery;
        iconButton = (ImageButton) icon;
        toggleButton = (TentacleToggleImageButton) toggle;
        // Both fields refer to the same toggle object.
        trackEToggle = toggleButton;
        levelIcon = (ImageView) level;
        bitrateText = (TextView) bitrate;
        formatIcon = (ImageView) format;
        levelMeter = (LevelMeterView) meter;
        limiterIcon = (ImageView) limiter;
        loadingProgress = (ProgressBar) loading;
        nameText = (TextView) name;
        recordButton = (TentacleRecordButton) record;
        statusText = (TextView) status;
        tabLayout = (TabLayout) tabs;
        viewPager = (ViewPager2) pager;
    }
}
