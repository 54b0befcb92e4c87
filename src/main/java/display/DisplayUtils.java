package display;

import com.belrilix.sync.setup.R;

import app.keys.DeviceModel;
import app.keys.TentacleDevice;

/**
 * Drawables for what the device screens show.
 */
public class DisplayUtils {
    /**
     * The drawable of a device icon number (the app.keys.DeviceModel ordinal the devices store);
     * every device type chooses from the same icons. An unknown number gives the empty drawable.
     */
    public static int getDeviceIcon(byte icon, int deviceType) {
        return icon >= 0 && icon < DeviceModel.values().length ? TentacleDevice.modelIcon(DeviceModel.values()[icon]) : R.drawable.empty;
    }
}
