package bindings;

import android.view.View;

/** V3's merged view holder; kind 23 the Timebar screen: its pager (secondView) and tabs (thirdView). */
public class GenericBinding {
    public final Object secondView;
    public final Object thirdView;

    public GenericBinding(View root, Object secondView, Object thirdView, int kind) {
        this.secondView = secondView;
        this.thirdView = thirdView;
    }
}
