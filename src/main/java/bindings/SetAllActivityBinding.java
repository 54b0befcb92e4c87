/*
 * Holds the two views of the Set All screen that its code uses: the root layout and the toolbar.
 */
package bindings;

import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

/** The views of V3's Set All screen (layout activity_set_all). */
public class SetAllActivityBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;

    public SetAllActivityBinding(LinearLayout root, Toolbar toolbar) {
        this.root = root;
        this.toolbar = toolbar;
    }
}
