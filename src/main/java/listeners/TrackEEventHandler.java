package listeners;

import android.view.View;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

import F1.TrackEListener;
import M1.CheckedChangeListener;
import databinding.TrackEActivityBinding;
import device.DeviceInfo;
import display.DisplayUtils;
import model.BatteryInfo;

/**
 * The Track E screen's observers of its view model, by index (see TrackEActivity.onCreate); 20 is
 * the monitor toggle's listener. Indexes whose views are on pages not in the tree change nothing.
 */
public class TrackEEventHandler extends TrackEListener implements Observer<Object>, CheckedChangeListener {
    private final int index;

    public TrackEEventHandler(TrackEActivity activity, int index) {
        super(activity);
        this.index = index;
    }

    @Override
    public void onChanged(Object value) {
        TrackEActivityBinding binding = activity.binding;
        switch (index) {
            case 1:
                // The monitoring link's state: checked while it is opening or open.
                binding.toggleButton.setCheckedSilently((Integer) value != 0);
                break;
            case 6:
                binding.loadingProgress.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                break;
            case 12:
                binding.nameText.setText((String) value);
                break;
            case 13:
                binding.iconButton.setImageResource(DisplayUtils.getDeviceIcon((Byte) value, DeviceInfo.Type.BLE_DEVICE_TYPE_TRACK_E.ordinal()));
                break;
            case 14:
                binding.batteryText.setText(activity.getString(com.garvaren.android.setup.R.string.track_e_v3_battery, ((BatteryInfo) value).getPercent()));
                break;
            case 15:
                binding.statusText.setText((String) value);
                break;
            case 16:
                binding.recordButton.setRecording((Boolean) value);
                break;
            default:
                break;
        }
    }
}
