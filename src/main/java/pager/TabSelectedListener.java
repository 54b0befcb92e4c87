/*
 * Logs the selected tab's position together with the kind number; unselect and reselect events are
 * ignored.
 */
package pager;

import com.google.android.material.tabs.TabLayout;

import logging.Logger;

/** Tab selections of a device screen (kind 1: Track E, 0: Timebar), logged. */
public class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    private final int kind;

    public TabSelectedListener(Object screen, int kind) {
        this.kind = kind;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The position is zero-based, as TabLayout counts tabs.
        Logger.d("tab", kind, tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
