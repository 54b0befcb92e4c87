/*
 * Turns DeviceManager's connection state numbers into readable text, such as for logs or display.
 */
package device;

/**
 * Names of DeviceManager's connection states.
 */
public class ConnectionState {
    public static String describe(int state) {
        switch (state) {
            case 0:
                return "disconnected";
            case 1:
                return "connecting";
            case 2:
                return "connected";
            case 3:
                return "ready";
            default:
                // Any other value keeps its number, so 7 gives "state 7".
                return "state " + state;
        }
    }
}
