/*
 * Tells whether an attached USB device is a Tentacle by its vendor id alone; the product id is not
 * checked.
 */
package usb;

import android.hardware.usb.UsbDevice;

/**
 * Tells Tentacle devices among attached USB devices: they carry the vendor id 0x16D0.
 */
public class UsbTentacles {
    public static final int VENDOR_ID = 0x16D0;

    public static boolean isTentacleDevice(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID;
    }
}
