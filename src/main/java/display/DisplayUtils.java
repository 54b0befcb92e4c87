/*
 * Turns raw device values into drawable ids and display text. An icon number becomes a device
 * picture, a status number becomes a localised state text, and a battery level becomes a level
 * picture. All methods are static and load strings through App's application context.
 */
package display;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;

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
        // The bounds check keeps a bad number from indexing past the enum: -1, or a value equal to
        // the constant count, both give the empty drawable. Byte values above 127 arrive negative
        // and also fall through. deviceType is never read.
        return icon >= 0 && icon < DeviceModel.values().length ? TentacleDevice.modelIcon(DeviceModel.values()[icon]) : R.drawable.empty;
    }

    /** The Track E's status byte (see device.DeviceManager) as text. */
    public static String getStateText(int status) {
        // Any number without its own case, for example 7, gets a generic text that embeds the raw
        // number.
        switch (status) {
            case 3:
                return App.getAppContext().getString(R.string.track_e_state_idle);
            case 4:
                return App.getAppContext().getString(R.string.track_e_state_recording);
            case 5:
                return App.getAppContext().getString(R.string.track_e_state_playback);
            case 8:
                return App.getAppContext().getString(R.string.track_e_state_saving);
            // 0x91 is 145, so this case matches only when the caller passes the status unsigned; a
            // sign-extended byte arrives as -111.
            case 0x91:
                return App.getAppContext().getString(R.string.track_e_state_sd_card_legacy);
            default:
                return App.getAppContext().getString(R.string.track_e_state_other, status);
        }
    }

    /** A battery picture by level in ten-point steps, or the charging one. */
    public static int getLevelIcon(int percent, boolean charging) {
        // The charging picture takes precedence over the level. Otherwise
        // TentacleDevice.batteryIcon chooses the picture by percent.
        return charging ? R.drawable.charging : TentacleDevice.batteryIcon(percent);
    }
}
