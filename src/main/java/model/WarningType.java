/*
 * Plain constants with no data, in declaration order starting with NO_WARNING.
 */
package model;

/**
 * The warning the device list shows in its toolbar (one at a time).
 */
public enum WarningType {
    NO_WARNING, WIRELESS_SYNC_ACTIVE, CABLE_UNPLUGGED, NOT_ALL_GREEN_MODE, NOT_IN_SYNC, INCONSISTENT_FRAME_RATE
}
