package display;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;

import app.keys.DeviceModel;
import app.keys.TentacleDevice;

/**
 * Pictures and texts for a device's values on its screen.
 */
public class DisplayUtils {

    /**
     * The picture of a device icon (the index into app.keys.DeviceModel; both device types choose
     * from the same set), the empty picture for an unknown index.
     */
    public static int getDeviceIcon(byte icon, int deviceType) {
        DeviceModel[] models = DeviceModel.values();
        return icon >= 0 && icon < models.length ? TentacleDevice.modelIcon(models[icon]) : R.drawable.empty;
    }

    /** The Track E's status byte (see device.DeviceManager) as text. */
    public static String getStateText(int status) {
        switch (status) {
            case 3:
                return App.getAppContext().getString(R.string.track_e_state_idle);
            case 4:
                return App.getAppContext().getString(R.string.track_e_state_recording);
            case 5:
                return App.getAppContext().getString(R.string.track_e_state_playback);
            case 8:
                return App.getAppContext().getString(R.string.track_e_state_saving);
            case 0x91:
                return App.getAppContext().getString(R.string.track_e_state_sd_card_legacy);
            default:
                return App.getAppContext().getString(R.string.track_e_state_other, status);
        }
    }

    /** A battery picture by level in ten-point steps, or the charging one. */
    public static int getLevelIcon(int percent, boolean charging) {
        return charging ? R.drawable.charging : TentacleDevice.batteryIcon(percent);
    }
}
