/*
 * Holds one error code for a failed wireless sync; the code is fixed at construction.
 */
package tentacle;

/** A failed wireless sync: 1 no devices, 2 invalid state, 3 out of range, 5 timeout, 6 connect, 7 verify, 8 firmware too old, 9 Track E recording, 10 unknown. */
public class DeviceError {
    public final int code;

    public DeviceError(int code) {
        this.code = code;
    }
}
