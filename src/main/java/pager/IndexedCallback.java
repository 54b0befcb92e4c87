/*
 * One object serves both as an activity-result callback and as a tab configurator. It is created
 * with a kind number, which the result logging passes to Logger.debug.
 */
package pager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.belrilix.sync.setup.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import logging.Logger;

/**
 * Result callbacks picked by number: 3 = the enable-Bluetooth prompt (its result is logged);
 * 2 = the Track E tabs' icons (record, play back, settings); 0 = the Timebar's tabs (it has no pages,
 * so none is configured).
 */
public class IndexedCallback implements ActivityResultCallback<ActivityResult>, TabLayoutMediator.TabConfigurationStrategy {
    private final int kind;

    public IndexedCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only the result code is read; any data intent is ignored.
        Logger.debug("result", kind, result.getResultCode());
    }

    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        // The icon depends on position alone: 0 gets record, 1 gets play, and every later position
        // gets settings.
        tab.setIcon(position == 0 ? R.drawable.icon_header_record : position == 1 ? R.drawable.icon_header_play : R.drawable.icon_header_settings);
    }
}
