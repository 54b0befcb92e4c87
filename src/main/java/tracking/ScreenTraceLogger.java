/*
 * Prefixes every debug line with the screen name fixed at construction, giving "screen: message"
 * through Logger.debug.
 */
package tracking;

import logging.Logger;

/** Logs under the name of one screen. */
public class ScreenTraceLogger {
    private final String screen;

    public ScreenTraceLogger(String screen) {
        this.screen = screen;
    }

    public void log(String message) {
        Logger.debug("%s: %s", screen, message);
    }
}
