/*
 * Registers itself with the scroll view's tree observer when constructed. On each focus change it
 * scrolls only if the newly focused view sits inside that scroll view's content and lies partly
 * outside the visible window.
 */
package focus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/** Keeps the view that takes the focus (keyboard or remote navigation) in sight in the scroll view. */
public class FocusNavigator implements android.view.ViewTreeObserver.OnGlobalFocusChangeListener {
    private final NestedScrollView scrollView;

    public FocusNavigator(Context context, NestedScrollView scrollView) {
        this.scrollView = scrollView;
        scrollView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        View parent = newFocus;
        // Climbs the parents until reaching the child directly under the scroll view. A focus
        // outside it, or a null newFocus, ends with parent null and no scroll.
        while (parent != null && parent.getParent() != scrollView) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (parent != null) {
            Rect rect = new Rect();
            newFocus.getDrawingRect(rect);
            // Moves the focused view's bounds into the scroll content's coordinates so they can be
            // compared with getScrollY.
            scrollView.offsetDescendantRectToMyCoords(newFocus, rect);
            int top = scrollView.getScrollY();
            // Scrolls only when the view's top is above the window or its bottom is below it.
            if (rect.top < top || rect.bottom > top + scrollView.getHeight()) {
                // Places the view a third of the viewport height below the top edge, clamped at 0:
                // a top of 900 in a 600-high view scrolls to 700.
                scrollView.smoothScrollTo(0, Math.max(0, rect.top - scrollView.getHeight() / 3));
            }
        }
    }
}
