package model;

/**
 * A status block a device may report (this device manager does not decode one).
 */
public class DeviceStatus {
}
