/*
 * Immutable holder of a scanned device's state number, set once at construction.
 */
package scan;

/** A paired device the scanner heard: state 2 while it takes commands, 1 while unavailable. */
public class ScannedDevice {
    public final int state;

    public ScannedDevice(int state) {
        this.state = state;
    }
}
