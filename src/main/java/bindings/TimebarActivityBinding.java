/*
 * Keeps the pager and the tab layout as untyped references. The root view and kind arguments are
 * accepted but not stored.
 */
package bindings;

import android.view.View;

/** The views of V3's Timebar screen (layout activity_timebar) that it keeps: its pager and its tabs. */
public class TimebarActivityBinding {
    public final Object pager;
    public final Object tabLayout;

    public TimebarActivityBinding(View root, Object pager, Object tabLayout, int kind) {
        this.pager = pager;
        this.tabLayout = tabLayout;
    }
}
