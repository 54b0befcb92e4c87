/*
 * Static helpers that the screens call directly. They cover a sync check across the devices'
 * timecodes, enabling or disabling a whole view tree, and the app's version name and
 * battery-optimisation state read through App.getAppContext(). No state is kept between calls;
 * each call reads the clock, the views or the system services afresh.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.TentacleTimecode;
import com.garvaren.android.sdk.swig.tentaclelibJNI;
import com.garvaren.android.setup.App;

import java.util.ArrayList;

/**
 * Facts about the app and the devices it shows.
 */
public class AppInfo {

    /**
     * True when the devices' timecodes, each carried on from its last advertisement to this
     * instant, are a frame or more apart (one frame at the first device's rate, 40 ms at 25 fps).
     * Devices without an advertisement are left out.
     */
    public static boolean isOutOfSync(ArrayList<TentacleDevice> devices) {
        // One instant for every device, in seconds since boot, handed to each timecode's
        // projection below.
        double now = SystemClock.elapsedRealtimeNanos() / 1E09;
        // min and max start at the extremes, so the first counted device sets both; frame stays 0
        // until a device is counted.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, frame = 0;
        for (TentacleDevice device : devices) {
            TentacleAdvertisement advertisement = device.getAdvertisement();
            TentacleTimecode timecode = device.getTimecode();
            if (advertisement == null || timecode == null) {
                continue;
            }
            double rate = tentaclelibJNI.TentacleAdvertisementGetFrameRate(TentacleAdvertisement.getHandle(advertisement), advertisement);
            // Only the first counted device fixes the frame length: at 25 fps it is 1 / 25 = 0.04
            // s, and a later device at another rate does not change it.
            if (frame == 0) {
                frame = 1 / rate;
            }
            // Projects the device's timecode to now, in seconds, at its own rate and drop-frame
            // setting.
            double seconds = tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(TentacleTimecode.getHandle(timecode),
                    timecode, rate, advertisement.isDropFrame(), now);
            min = Math.min(min, seconds);
            max = Math.max(max, seconds);
        }
        // With no counted device frame is 0 and the result is false; with one device, max - min is
        // 0. Example at 25 fps: 3600.00 s and 3600.05 s differ by 0.05 ≥ 0.04, so true; 3600.00
        // and 3600.03 give false.
        return max - min >= frame && frame > 0;
    }

    /** The view and every view under it enabled or disabled. */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Children are handled depth first, so nested groups down to the leaves take the same
        // state.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** The app's version name from its package, e.g. "1.0". */
    public static String getAppVersion() {
        Context context = App.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty version rather than an exception, so callers such
            // as the support e-mail subject always get a string.
            return "";
        }
    }

    /** True while Android may hold the app back in the background (no battery-optimisation exemption). */
    public static boolean isBatteryOptimized() {
        Context context = App.getAppContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Negated, because the system check returns true when the app is exempt.
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
