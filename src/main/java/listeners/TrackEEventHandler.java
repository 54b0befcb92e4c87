/*
 * One class serves many observers. Each instance is built with an index, and onChanged casts the
 * incoming value to the type that index carries, then updates one part of the activity's binding.
 * The casts are unchecked, so an index must only be attached to LiveData of the matching type, or
 * a ClassCastException follows. An index with no case does nothing.
 */
package listeners;

import android.view.View;

import androidx.lifecycle.Observer;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;
import com.garvaren.android.setup.view.LevelMeterView;

import java.util.Locale;

import databinding.TrackEActivityBinding;
import device.DeviceInfo;
import display.ByteValue;
import display.DisplayUtils;
import display.WaveformData;
import model.BatteryInfo;
import model.DeviceMode;
import model.SwitchState;
import toggles.CheckedChangeListener;
import util.AppInfo;

/**
 * The Track E screen's observers of its view model, by index (see TrackEActivity.onCreate); 20 is
 * the monitor toggle's listener. Indexes whose views are on pages the screen does not have change nothing; the
 * header shows its values as V2's Track E screen does.
 */
public class TrackEEventHandler extends TrackEListener implements Observer<Object>, CheckedChangeListener {
    /**
     * Fixed for the instance's lifetime; it picks the branch in onChanged.
     */
    private final int index;

    public TrackEEventHandler(TrackEActivity activity, int index) {
        super(activity);
        this.index = index;
    }

    @Override
    public void onChanged(Object value) {
        // The binding is read on every call, so it must exist before the first emission.
        TrackEActivityBinding binding = activity.binding;
        switch (index) {
            case 1:
                // The monitoring link's state: checked while it is opening or open.
                binding.toggleButton.setCheckedSilently((Integer) value != 0);
                break;
            case 3:
                // As V2: with the sensor on, monitoring follows the ear (earpiece icon).
                binding.toggleButton.setImageResource(Boolean.TRUE.equals(value) ? R.drawable.icon_monitoring_earpiece : R.drawable.icon_monitoring);
                break;
            case 4:
                // Held to the ear with the sensor on: the screen takes no touches.
                if (Boolean.TRUE.equals(activity.viewModel.isSensorActive.getValue())) {
                    // The root is disabled while the value is true. With the sensor off nothing
                    // happens, so a screen disabled earlier stays disabled until a false arrives
                    // while the sensor is on.
                    AppInfo.setViewEnabled(binding.root, !(Boolean) value);
                }
                break;
            case 6:
                binding.loadingProgress.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                break;
            case 12:
                binding.nameText.setText((String) value);
                break;
            case 13:
                // The byte is signed, so icon numbers above 127 are negative here and show the
                // empty drawable.
                binding.iconButton.setImageResource(DisplayUtils.getDeviceIcon((Byte) value, DeviceInfo.Type.BLE_DEVICE_TYPE_TRACK_E.ordinal()));
                break;
            case 14:
                BatteryInfo battery = (BatteryInfo) value;
                // The same percent drives both the text and the picture; charging changes only the
                // picture.
                binding.batteryText.setText(activity.getString(R.string.track_e_v3_battery, battery.getPercent()));
                binding.levelIcon.setImageResource(DisplayUtils.getLevelIcon(battery.getPercent(), battery.isCharging()));
                break;
            case 15:
                binding.statusText.setText((String) value);
                break;
            case 16:
                binding.recordButton.setRecording((Boolean) value);
                // The icon button is disabled for as long as recording is reported.
                binding.iconButton.setEnabled(!(Boolean) value);
                break;
            case 17:
                // Green or red mode, as V2's list colours a device's name.
                binding.nameText.setTextColor(activity.getColor(((DeviceMode) value).running ? R.color.tentacleGreen : R.color.modeRed));
                break;
            case 21:
                // Format 0 shows the float icon; every other value shows the 24-bit icon.
                binding.formatIcon.setImageResource(((ByteValue) value).value == 0
                        ? R.drawable.icon_audio_configuration_float_on : R.drawable.icon_audio_configuration_24_bit_on);
                break;
            case 23:
                // Compared by reference, so only ON lights the icon; null or any other state shows
                // it off.
                binding.limiterIcon.setImageResource(value == SwitchState.ON ? R.drawable.icon_limiter_on : R.drawable.icon_limiter_off);
                break;
            case 24:
                WaveformData data = (WaveformData) value;
                // Null fields pass through unchanged, extra is dropped, and the last two slots are
                // always null.
                binding.levelMeter.setData(new LevelMeterView.LevelData(data.level, data.format, data.muted, null, null));
                break;
            case 28:
                // For example, 256 shows as "256 kBit/s"; the digits follow the device's default
                // locale.
                binding.bitrateText.setText(String.format(Locale.getDefault(), "%d kBit/s", (Integer) value));
                break;
            default:
                break;
        }
    }
}
