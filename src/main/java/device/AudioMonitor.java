/*
 * Contract for starting and stopping audio monitoring and asking whether it is running.
 */
package device;

/** Audio monitoring of a Track E: start, stop, running. */
public interface AudioMonitor {
    boolean isRunning();

    void stop();

    /** Whether the start began. */
    boolean start(boolean earpiece);
}
