/*
 * Writes log lines to Android's Log under one fixed tag, through two overload families:
 * printf-style calls that format a String message with arguments, and V3-style calls that join any
 * values with spaces. A call whose first argument is a String resolves to the printf overload,
 * because it is more specific than the Object varargs one. Its further arguments then appear only
 * through placeholders in that message.
 */
package logging;

import android.util.Log;

/**
 * The app's log: printf-style messages (%s, %d, %b, %f) to Android's log under one tag. A message
 * given without arguments is logged as it is.
 */
public class Logger {
    private static final String TAG = "Tentacle";

    private static String format(String message, Object... args) {
        // With no arguments String.format is skipped, so a message holding % is logged verbatim;
        // with arguments, a bad pattern throws IllegalFormatException, and the default locale sets
        // number formatting such as the decimal separator.
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void warning(String message, Object... args) {
        warn(message, args);
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    /**
     * Log.e with a Throwable appends its stack trace to the message.
     */
    public static void exception(Exception exception, String message) {
        Log.e(TAG, message, exception);
    }

    /** Short names of debug, info, warn and error. */
    public static void d(String message, Object... args) {
        debug(message, args);
    }

    public static void i(String message, Object... args) {
        info(message, args);
    }

    public static void w(String message, Object... args) {
        warn(message, args);
    }

    public static void e(String message, Object... args) {
        error(message, args);
    }

    /** V3's calls: the parts joined with spaces. */
    public static void debug(Object... parts) {
        Log.d(TAG, join(parts));
    }

    public static void error(Object... parts) {
        Log.e(TAG, join(parts));
    }

    public static void warn(Object... parts) {
        Log.w(TAG, join(parts));
    }

    /** V3's Timber-like short calls with any values: d, i, w, e, and v (verbose). */
    public static void d(Object... parts) {
        Log.d(TAG, join(parts));
    }

    public static void i(Object... parts) {
        Log.i(TAG, join(parts));
    }

    public static void w(Object... parts) {
        Log.w(TAG, join(parts));
    }

    public static void e(Object... parts) {
        Log.e(TAG, join(parts));
    }

    public static void v(Object... parts) {
        Log.v(TAG, join(parts));
    }

    /**
     * A separator goes before a part only once text exists: parts "a", 1, null give "a 1 null",
     * and no parts give an empty line.
     */
    private static String join(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(text.length() == 0 ? "" : " ").append(part);
        }
        return text.toString();
    }
}
