/*
 * Holds the header pane's views in final fields filled once by the constructor, so callers need no
 * lookups. clickableView is not passed in separately: it is the device icon itself, so listeners
 * set through either field land on the same view.
 */
package header;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The Timebar's header pane (layout fragment_timebar_header); the device icon is the clickable view. */
public class HeaderBinding {
    public final LinearLayout root;
    /** Timecode generated (green) or not (red). */
    public final ImageView modeIcon;
    /** The timecode source. */
    public final TextView timecodeSourceText;
    /** The device icon. */
    public final ImageView deviceIcon;
    public final ImageView clickableView;
    /** The device name. */
    public final TextView nameText;
    /** The battery level. */
    public final ImageView batteryIcon;
    /** Shown while charging. */
    public final ImageView chargingIcon;
    /** The transport state (recording, playing, paused). */
    public final ImageView transportIcon;
    /** The product. */
    public final ImageView productIcon;
    /** The device label. */
    public final TextView labelText;
    /** The frame rate. */
    public final TextView framerateText;

    /**
     * Arguments bind by position, and several neighbouring parameters share a type, so swapping
     * two ImageViews or two TextViews still compiles but binds the wrong views.
     */
    public HeaderBinding(LinearLayout root, ImageView modeIcon, TextView timecodeSourceText, ImageView deviceIcon, TextView nameText,
            ImageView batteryIcon, ImageView chargingIcon, ImageView transportIcon, ImageView productIcon, TextView labelText,
            TextView framerateText) {
        this.root = root;
        this.modeIcon = modeIcon;
        this.timecodeSourceText = timecodeSourceText;
        this.deviceIcon = deviceIcon;
        // The same object as deviceIcon.
        this.clickableView = deviceIcon;
        this.nameText = nameText;
        this.batteryIcon = batteryIcon;
        this.chargingIcon = chargingIcon;
        this.transportIcon = transportIcon;
        this.productIcon = productIcon;
        this.labelText = labelText;
        this.framerateText = framerateText;
    }
}
