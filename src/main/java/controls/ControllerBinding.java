/*
 * Holds the views of one controller pane. They are passed in already inflated and never replaced,
 * so code that updates the pane reads them from these final fields.
 */
package controls;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/** The Timebar's controller pane (layout fragment_timebar_controller). */
public class ControllerBinding {
    public final ConstraintLayout root;
    /** The device's transport state. */
    public final TextView stateText;
    /** The connection's state. */
    public final TextView connectionText;
    public final ImageView stateIcon;
    public final Button primaryButton;
    public final Button secondaryButton;

    /**
     * Stores the references only; no view is looked up or changed here.
     */
    public ControllerBinding(ConstraintLayout root, TextView stateText, TextView connectionText, ImageView stateIcon,
            Button primaryButton, Button secondaryButton) {
        this.root = root;
        this.stateText = stateText;
        this.connectionText = connectionText;
        this.stateIcon = stateIcon;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }
}
