/*
 * Inflates the activity_sync_e layout and looks up its views once: the auto-mic switch, the
 * output-level and auto-power-off button groups with their labels, the status, frame-rate and
 * user-bits texts, the battery label and bar, the title, the name editor, the icon and a focus
 * target. Callers build it with inflate and show getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.BetterSwitch;
import com.garvaren.android.setup.view.MultiButton;

/**
 * View binding of layout activity_sync_e (written by hand: no data-binding compiler here).
 */
public class SyncEBinding {
    private final View root;
    public final BetterSwitch autoMicSwitch;
    public final MultiButton outputLevelButtons;
    public final MultiButton autoPowerOffButtons;
    public final TextView statusText;
    public final TextView framerateText;
    public final TextView userBitsText;
    public final TextView batteryLabel;
    public final TextView deviceTitleText;
    public final EditText deviceNameEdit;
    public final ImageView deviceIcon;
    public final ProgressBar batteryBar;
    public final TextView autoPowerOffLabel;
    public final TextView levelLabel;
    public final View focusTarget;

    /**
     * The field types come from the assignment, so a view of another class under one of these ids
     * throws a ClassCastException here. An id missing from the layout gives null.
     */
    private SyncEBinding(View root) {
        this.root = root;
        autoMicSwitch = root.findViewById(R.id.autoMicSwitch);
        outputLevelButtons = root.findViewById(R.id.outputLevelButtons);
        autoPowerOffButtons = root.findViewById(R.id.autoPowerOffButtons);
        statusText = root.findViewById(R.id.statusText);
        framerateText = root.findViewById(R.id.framerateText);
        userBitsText = root.findViewById(R.id.userBitsText);
        batteryLabel = root.findViewById(R.id.batteryLabel);
        deviceTitleText = root.findViewById(R.id.deviceTitleText);
        deviceNameEdit = root.findViewById(R.id.deviceNameEdit);
        deviceIcon = root.findViewById(R.id.deviceIcon);
        batteryBar = root.findViewById(R.id.batteryBar);
        autoPowerOffLabel = root.findViewById(R.id.autoPowerOffLabel);
        levelLabel = root.findViewById(R.id.levelLabel);
        focusTarget = root.findViewById(R.id.focusTarget);
    }

    /**
     * The root is inflated without a parent and is not attached. The caller places getRoot().
     */
    public static SyncEBinding inflate(LayoutInflater inflater) {
        return new SyncEBinding(inflater.inflate(R.layout.activity_sync_e, null, false));
    }

    public View getRoot() {
        return root;
    }
}
