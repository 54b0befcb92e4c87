/*
 * Immutable flag, set once at construction, telling whether timecode generation is running.
 */
package model;

/** Whether the device is generating timecode. */
public class DeviceMode {
    public final boolean running;

    public DeviceMode(boolean running) {
        this.running = running;
    }
}
