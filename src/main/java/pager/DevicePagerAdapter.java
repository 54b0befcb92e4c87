/*
 * Reports zero pages, so ViewPager2 never asks for a fragment; kind is kept only for the error
 * message.
 */
package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The pages of V3's device screens, by kind (1: Track E, 0: Timebar); neither screen has pages of its
 * own, so the adapter holds none.
 */
public class DevicePagerAdapter extends FragmentStateAdapter {
    private final int kind;

    public DevicePagerAdapter(FragmentActivity activity, int kind) {
        super(activity);
        this.kind = kind;
    }

    @Override
    public Fragment createFragment(int position) {
        // Reached only if a page is requested anyway, which the zero count rules out.
        throw new IllegalArgumentException("no page " + position + " of kind " + kind);
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
