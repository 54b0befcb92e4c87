/*
 * Holds the Sync E screen's views in public final fields, each set once by the constructor from
 * the argument of the same name. SyncEChangeObserver and the activity read these fields directly.
 */
package synce;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaren.android.setup.view.BetterSwitch;
import com.garvaren.android.setup.view.TentacleButtonToggleGroup;
import com.garvaren.android.setup.view.TentacleInfoBox;

/** The views of V3's Sync E layout (hand-written binding, in the order the screen passes them). */
public class SyncEBinding {
    public final View root;
    /**
     * Auto mic switch. The observer sets it from the view model and sets it back when the restart
     * dialog is refused.
     */
    public final BetterSwitch primarySwitch;
    public final Button primaryFirstOption, primarySecondOption, primaryThirdOption, primaryFourthOption;
    /**
     * Auto power off choice. The observer checks child 0, 1, 2 or 3 for 2, 4, 8 or any other
     * number of hours, so the children must keep that order.
     */
    public final TentacleButtonToggleGroup primaryToggleGroup;
    public final ImageView primaryIcon;
    public final TextView primaryLabel;
    /**
     * Shows the device icon, or a fixed image when the observed value is 0.
     */
    public final ImageView headerImage;
    public final TextView headerTitle, headerSubtitle;
    public final Button upperButton;
    public final ImageView upperIcon;
    /**
     * Info text, whose color follows the connection and sync state.
     */
    public final TentacleInfoBox infoBox;
    public final View container;
    public final BetterSwitch secondarySwitch;
    /**
     * Output level. Level 1 checks the first option and other levels the second; the group is
     * disabled while auto mic is on.
     */
    public final TentacleButtonToggleGroup secondaryToggleGroup;
    public final ImageView statusIcon;
    /**
     * lowerButton shows the formatted user bits.
     */
    public final Button secondaryFirstOption, secondarySecondOption, lowerButton;
    /**
     * Text is kept in step with the view model; it is rewritten only when it differs.
     */
    public final EditText textInput;
    public final ImageView inputIcon;
    public final Button inputButton;
    /**
     * Shows the observed value as plain text.
     */
    public final TextView footerLabel;
    public final Button footerButton;

    /**
     * Many parameters share a type, so a swapped argument still compiles but wires a value to the
     * wrong view. Keep the order in step with the caller.
     */
    public SyncEBinding(View root, BetterSwitch primarySwitch, Button primaryFirstOption, Button primarySecondOption,
                        Button primaryThirdOption, Button primaryFourthOption, TentacleButtonToggleGroup primaryToggleGroup,
                        ImageView primaryIcon, TextView primaryLabel, ImageView headerImage, TextView headerTitle,
                        TextView headerSubtitle, Button upperButton, ImageView upperIcon, TentacleInfoBox infoBox, View container,
                        BetterSwitch secondarySwitch, TentacleButtonToggleGroup secondaryToggleGroup, ImageView statusIcon,
                        Button secondaryFirstOption, Button secondarySecondOption, Button lowerButton, EditText textInput,
                        ImageView inputIcon, Button inputButton, TextView footerLabel, Button footerButton) {
        this.root = root;
        this.primarySwitch = primarySwitch;
        this.primaryFirstOption = primaryFirstOption;
        this.primarySecondOption = primarySecondOption;
        this.primaryThirdOption = primaryThirdOption;
        this.primaryFourthOption = primaryFourthOption;
        this.primaryToggleGroup = primaryToggleGroup;
        this.primaryIcon = primaryIcon;
        this.primaryLabel = primaryLabel;
        this.headerImage = headerImage;
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubtitle;
        this.upperButton = upperButton;
        this.upperIcon = upperIcon;
        this.infoBox = infoBox;
        this.container = container;
        this.secondarySwitch = secondarySwitch;
        this.secondaryToggleGroup = secondaryToggleGroup;
        this.statusIcon = statusIcon;
        this.secondaryFirstOption = secondaryFirstOption;
        this.secondarySecondOption = secondarySecondOption;
        this.lowerButton = lowerButton;
        this.textInput = textInput;
        this.inputIcon = inputIcon;
        this.inputButton = inputButton;
        this.footerLabel = footerLabel;
        this.footerButton = footerButton;
    }
}
