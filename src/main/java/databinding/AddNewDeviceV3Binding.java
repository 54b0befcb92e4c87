/*
 * Holds the add-device screen's root and five of its views that the caller has already found. The
 * last int argument is not kept.
 */
package databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/** Views of V3's add-device screen (layout activity_add_new_device_v3). */
public class AddNewDeviceV3Binding {
    public final ConstraintLayout root;
    public final View title;
    public final View subtitle;
    public final View icon;
    public final View animation;
    public final View status;

    public AddNewDeviceV3Binding(ConstraintLayout root, View title, View subtitle, View icon, View animation, View status, int unused) {
        this.root = root;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.animation = animation;
        this.status = status;
    }
}
