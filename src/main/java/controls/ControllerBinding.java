package controls;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/** The Timebar's controller pane (layout fragment_timebar_controller). */
public class ControllerBinding {
    public final ConstraintLayout root;
    /** The device's transport state. */
    public final TextView firstText;
    /** The connection's state. */
    public final TextView secondText;
    public final ImageView iconView;
    public final Button primaryButton;
    public final Button secondaryButton;

    public ControllerBinding(ConstraintLayout root, TextView firstText, TextView secondText, ImageView iconView,
            Button primaryButton, Button secondaryButton) {
        this.root = root;
        this.firstText = firstText;
        this.secondText = secondText;
        this.iconView = iconView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }
}
