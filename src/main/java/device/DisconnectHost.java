/*
 * A one-call contract that device screens implement for their exit.
 */
package device;

/** A device screen that, when left, tells its caller the device was let go. */
public interface DisconnectHost {
    void setDisconnectResult();
}
