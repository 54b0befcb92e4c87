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
    public final BetterSwitch syncSwitch;
    public final MultiButton levelButtons;
    public final MultiButton syncModeButtons;
    public final TextView statusText;
    public final TextView timecodeText;
    public final TextView batteryLevelText;
    public final TextView batteryLabel;
    public final TextView deviceTitleText;
    public final EditText addressEdit;
    public final ImageView deviceIcon;
    public final ProgressBar batteryBar;
    public final TextView syncModeLabel;
    public final TextView levelLabel;
    public final View focusTarget;

    private SyncEBinding(View root) {
        this.root = root;
        syncSwitch = root.findViewById(R.id.syncSwitch);
        levelButtons = root.findViewById(R.id.levelButtons);
        syncModeButtons = root.findViewById(R.id.syncModeButtons);
        statusText = root.findViewById(R.id.statusText);
        timecodeText = root.findViewById(R.id.timecodeText);
        batteryLevelText = root.findViewById(R.id.batteryLevelText);
        batteryLabel = root.findViewById(R.id.batteryLabel);
        deviceTitleText = root.findViewById(R.id.deviceTitleText);
        addressEdit = root.findViewById(R.id.addressEdit);
        deviceIcon = root.findViewById(R.id.deviceIcon);
        batteryBar = root.findViewById(R.id.batteryBar);
        syncModeLabel = root.findViewById(R.id.syncModeLabel);
        levelLabel = root.findViewById(R.id.levelLabel);
        focusTarget = root.findViewById(R.id.focusTarget);
    }

    public static SyncEBinding inflate(LayoutInflater inflater) {
        return new SyncEBinding(inflater.inflate(R.layout.activity_sync_e, null, false));
    }

    public View getRoot() {
        return root;
    }
}
