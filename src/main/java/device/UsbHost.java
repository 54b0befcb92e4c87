package device;

/** A device screen that can reach its device on USB as well. */
public interface UsbHost {
}
