package databinding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.garvaren.android.setup.view.TentacleButtonToggleGroup;
import com.garvaren.android.ui.TentacleSeekBar;
import com.google.android.material.button.MaterialButton;

/**
 * The views of V3's Set All fragment (layout fragment_set_all): output level (mic / line
 * buttons), frame rate (five buttons, the drop-frame row), auto mic (off / on), auto power off
 * and the Track E's LED brightness (seek bars with their values), the phone's time (held button,
 * clock checkbox) and the button that sets all.
 */
public class SetAllFragmentBinding {
    public final NestedScrollView root;
    public final MaterialButton firstMaterialButton, secondMaterialButton;
    public final TentacleButtonToggleGroup firstToggleGroup, secondToggleGroup, thirdToggleGroup;
    public final Button firstButton, secondButton, thirdButton, fourthButton, fifthButton, sixthButton, seventhButton;
    public final Button eighthButton, ninthButton;
    public final CheckBox firstCheckBox, secondCheckBox;
    public final TentacleSeekBar firstSeekBar, secondSeekBar;
    public final TextView firstValueText, secondValueText;
    public final LinearLayout firstRow, secondRow;

    public SetAllFragmentBinding(NestedScrollView root, MaterialButton firstMaterialButton, MaterialButton secondMaterialButton,
            TentacleButtonToggleGroup firstToggleGroup, TentacleButtonToggleGroup secondToggleGroup, Button firstButton,
            Button secondButton, Button thirdButton, Button fourthButton, Button fifthButton, CheckBox firstCheckBox,
            TentacleSeekBar firstSeekBar, TextView firstValueText, TentacleButtonToggleGroup thirdToggleGroup, Button sixthButton,
            Button seventhButton, LinearLayout firstRow, TentacleSeekBar secondSeekBar, TextView secondValueText,
            Button eighthButton, LinearLayout secondRow, CheckBox secondCheckBox, Button ninthButton) {
        this.root = root;
        this.firstMaterialButton = firstMaterialButton;
        this.secondMaterialButton = secondMaterialButton;
        this.firstToggleGroup = firstToggleGroup;
        this.secondToggleGroup = secondToggleGroup;
        this.thirdToggleGroup = thirdToggleGroup;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
        this.seventhButton = seventhButton;
        this.eighthButton = eighthButton;
        this.ninthButton = ninthButton;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.firstSeekBar = firstSeekBar;
        this.secondSeekBar = secondSeekBar;
        this.firstValueText = firstValueText;
        this.secondValueText = secondValueText;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
    }
}
