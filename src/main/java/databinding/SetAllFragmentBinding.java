/*
 * Holds the Set All fragment's views, which the caller passes in one by one, with nothing inflated
 * or looked up here. Related controls form groups: three toggle groups (level, frame rate, auto
 * mic), five rate buttons, two seek bars each paired with a value text, two checkboxes, and two
 * rows that can be shown or hidden as units.
 */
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
    public final MaterialButton micButton, lineButton;
    public final TentacleButtonToggleGroup levelGroup, rateGroup, autoMicGroup;
    public final Button rate2398Button, rate24Button, rate25Button, rate2997Button, rate30Button;
    public final Button autoMicOffButton, autoMicOnButton, phoneTimeButton, setAllButton;
    public final CheckBox dropFrameCheckBox, clockCheckBox;
    public final TentacleSeekBar powerOffSeekBar, ledSeekBar;
    public final TextView powerOffValueText, ledValueText;
    public final LinearLayout dropFrameRow, phoneTimeRow;

    /**
     * The argument order differs from the field declarations, for example dropFrameCheckBox comes
     * 11th and clockCheckBox 22nd. Many arguments share one type, so two swapped Buttons or
     * TextViews still compile and end up bound to the wrong fields.
     */
    public SetAllFragmentBinding(NestedScrollView root, MaterialButton micButton, MaterialButton lineButton,
            TentacleButtonToggleGroup levelGroup, TentacleButtonToggleGroup rateGroup, Button rate2398Button,
            Button rate24Button, Button rate25Button, Button rate2997Button, Button rate30Button, CheckBox dropFrameCheckBox,
            TentacleSeekBar powerOffSeekBar, TextView powerOffValueText, TentacleButtonToggleGroup autoMicGroup,
            Button autoMicOffButton, Button autoMicOnButton, LinearLayout dropFrameRow, TentacleSeekBar ledSeekBar, TextView ledValueText,
            Button phoneTimeButton, LinearLayout phoneTimeRow, CheckBox clockCheckBox, Button setAllButton) {
        this.root = root;
        this.micButton = micButton;
        this.lineButton = lineButton;
        this.levelGroup = levelGroup;
        this.rateGroup = rateGroup;
        this.autoMicGroup = autoMicGroup;
        this.rate2398Button = rate2398Button;
        this.rate24Button = rate24Button;
        this.rate25Button = rate25Button;
        this.rate2997Button = rate2997Button;
        this.rate30Button = rate30Button;
        this.autoMicOffButton = autoMicOffButton;
        this.autoMicOnButton = autoMicOnButton;
        this.phoneTimeButton = phoneTimeButton;
        this.setAllButton = setAllButton;
        this.dropFrameCheckBox = dropFrameCheckBox;
        this.clockCheckBox = clockCheckBox;
        this.powerOffSeekBar = powerOffSeekBar;
        this.ledSeekBar = ledSeekBar;
        this.powerOffValueText = powerOffValueText;
        this.ledValueText = ledValueText;
        this.dropFrameRow = dropFrameRow;
        this.phoneTimeRow = phoneTimeRow;
    }
}
