package device;

/** A device screen that scans for its device's advertisements while it talks to it. */
public interface ScanHost {
}
