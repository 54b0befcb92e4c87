package setall;

import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.deviceList.setAll.SetAllFragment;

import databinding.SetAllFragmentBinding;

/**
 * Shows Set All's values (see SetAllViewModel): 0 output level, 1 result, 2 Sync Es, 3 Track Es,
 * 4 progress, 5 clock checkbox, 6 held button, 7 frame rate, 8 drop frame, 9 auto mic,
 * 10 auto power off, 11 LED brightness, 12 in progress.
 */
public class SetAllObserver implements Observer<Object> {
    private final SetAllFragment fragment;
    private final int kind;

    public SetAllObserver(SetAllFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        SetAllFragmentBinding b = fragment.binding;
        SetAllViewModel model = fragment.viewModel;
        boolean idle = !Boolean.TRUE.equals(model.inProgress.getValue());
        switch (kind) {
            case 0:
                b.firstToggleGroup.checkSilently((Integer) value == 1 ? b.firstMaterialButton.getId() : b.secondMaterialButton.getId());
                break;
            case 1:
                Toast.makeText(fragment.requireActivity(), (String) value, Toast.LENGTH_LONG).show();
                break;
            case 5:
                b.secondCheckBox.setChecked((Boolean) value);
                break;
            case 6:
                fragment.setFocusBorder(b.eighthButton, (Boolean) value);
                break;
            case 7:
                b.secondToggleGroup.checkSilently(b.secondToggleGroup.getChildAt((Integer) value).getId());
                b.firstRow.setVisibility((Integer) value == 3 ? View.VISIBLE : View.GONE);
                break;
            case 8:
                b.firstCheckBox.setChecked((Boolean) value);
                break;
            case 9:
                b.thirdToggleGroup.checkSilently(((Boolean) value ? b.seventhButton : b.sixthButton).getId());
                break;
            case 10:
                b.firstSeekBar.setProgress((Integer) value);
                b.firstValueText.setText(fragment.getString(R.string.set_all_hours, SetAllViewModel.HOURS[(Integer) value]));
                break;
            case 11:
                b.secondSeekBar.setProgress((Integer) value - SetAllViewModel.LED_MIN);
                b.secondValueText.setText(fragment.getString(R.string.set_all_percent, (Integer) value * 100 / 255));
                break;
            case 4:
                b.ninthButton.setText(value == null ? fragment.getString(R.string.set_all_apply) : (String) value);
                break;
            default:
                // 2, 3, 12: what can be set now
                b.ninthButton.setEnabled(idle && model.ninthSetting.getValue() + model.seventhSetting.getValue() > 0);
                b.eighthButton.setEnabled(idle && model.ninthSetting.getValue() > 0);
                b.secondSeekBar.setEnabled(idle && model.seventhSetting.getValue() > 0);
                break;
        }
    }
}
