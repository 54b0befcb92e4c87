/*
 * Reads a TentacleDevice's latest advertisement and timecode to tell what kind of device it is,
 * whether it is reachable, and whether it takes commands. Silence is the time since its last
 * timecode was received, measured on the elapsed-realtime clock. The two thresholds split it into
 * three bands: reachable, unavailable, and disappeared.
 */
package core;

import android.os.SystemClock;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.TentacleTimecode;

/**
 * A device's kind and reachability, read from its latest advertisement.
 */
public class DeviceUtils {
    /** Not heard for this long: no commands go to it (V1's stale threshold). */
    private static final double UNAVAILABLE_SECONDS = 3;
    /** Not heard for this long: it is gone (V1's scanning timeout). */
    private static final double DISAPPEARED_SECONDS = 6;

    /** 1 Sync E, 2 Track E (the advertised product id), 0 while nothing was heard. */
    public static int getDeviceType(TentacleDevice device) {
        TentacleAdvertisement advertisement = device.getAdvertisement();
        // 0 when there is no advertisement; any other product id is passed through unchanged.
        return advertisement == null ? 0 : advertisement.getProductId();
    }

    private static double silentSeconds(TentacleDevice device) {
        TentacleTimecode timecode = device.getTimecode();
        // With no timecode yet, the device counts as silent forever, so it is both unavailable and
        // disappeared. Example: received at 100.0 s with now at 104.5 s gives 4.5 s, which is
        // unavailable but not disappeared.
        return timecode == null ? Double.MAX_VALUE
                : SystemClock.elapsedRealtimeNanos() / 1E09 - timecode.getReceivedTimestamp();
    }

    public static boolean isUnavailable(TentacleDevice device) {
        return silentSeconds(device) > UNAVAILABLE_SECONDS;
    }

    public static boolean hasDisappeared(TentacleDevice device) {
        return silentSeconds(device) > DISAPPEARED_SECONDS;
    }

    /** A device that advertises itself as not connectable takes no commands. */
    public static boolean isExcluded(TentacleDevice device) {
        TentacleAdvertisement advertisement = device.getAdvertisement();
        return advertisement == null || !advertisement.isConnectable();
    }
}
