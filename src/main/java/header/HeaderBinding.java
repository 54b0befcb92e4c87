package header;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The Timebar's header pane (layout fragment_timebar_header); the device icon is the clickable view. */
public class HeaderBinding {
    public final LinearLayout root;
    /** Timecode generated (green) or not (red). */
    public final ImageView firstIcon;
    /** The timecode source. */
    public final TextView firstText;
    /** The device icon. */
    public final ImageView secondIcon;
    public final ImageView clickableView;
    /** The device name. */
    public final TextView secondText;
    /** The battery level. */
    public final ImageView thirdIcon;
    /** Shown while charging. */
    public final ImageView fourthIcon;
    /** The transport state (recording, playing, paused). */
    public final ImageView fifthIcon;
    /** The product. */
    public final ImageView sixthIcon;
    /** The device label. */
    public final TextView thirdText;
    /** The frame rate. */
    public final TextView fourthText;

    public HeaderBinding(LinearLayout root, ImageView firstIcon, TextView firstText, ImageView secondIcon, TextView secondText,
            ImageView thirdIcon, ImageView fourthIcon, ImageView fifthIcon, ImageView sixthIcon, TextView thirdText,
            TextView fourthText) {
        this.root = root;
        this.firstIcon = firstIcon;
        this.firstText = firstText;
        this.secondIcon = secondIcon;
        this.clickableView = secondIcon;
        this.secondText = secondText;
        this.thirdIcon = thirdIcon;
        this.fourthIcon = fourthIcon;
        this.fifthIcon = fifthIcon;
        this.sixthIcon = sixthIcon;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
    }
}
