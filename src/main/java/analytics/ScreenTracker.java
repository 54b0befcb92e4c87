/*
 * Keeps one shared on/off tracking flag and logs every change of it through the logger.
 */
package analytics;

import tracking.ScreenTraceLogger;

/** Whether the current screen is tracked; V3's add-device screen turns it off while it is shown. */
public class ScreenTracker {
    public static ScreenTracker instance;
    public ScreenTraceLogger logger;
    public boolean tracking = true;

    public void setTracking(boolean tracking) {
        // logger is used without a null check, so it must be set before the first call.
        this.tracking = tracking;
        logger.log(tracking ? "tracking on" : "tracking off");
    }
}
