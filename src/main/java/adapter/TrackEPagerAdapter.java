/*
 * Supplies the Track E pager with a fresh fragment per tab position. The pager creates and
 * restores these fragments itself through FragmentStateAdapter.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import fragment.TrackEPlaybackFragment;
import fragment.TrackERecordFragment;
import fragment.TrackESettingsFragment;

/**
 * The Track E screen's three tabs: record, play back, settings.
 */
public class TrackEPagerAdapter extends FragmentStateAdapter {

    public TrackEPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 0 is record and 1 is playback. Any other position, including one out of range,
        // gives the settings tab.
        switch (position) {
            case 0:
                return new TrackERecordFragment();
            case 1:
                return new TrackEPlaybackFragment();
            default:
                return new TrackESettingsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the cases in createFragment, because the pager only asks for
        // positions below this count.
        return 3;
    }
}
