/*
 * Looks a view up by id under a given root through View.findViewById, returning null when it is
 * absent.
 */
package views;

import android.view.View;

/** Finds a child view by id (null if the layout has none). */
public class ViewFinder {
    public static View find(View root, int id) {
        return root.findViewById(id);
    }
}
