/*
 * Sends the Timebar screen's commands over USB instead of Bluetooth. open() hands the view model
 * to UsbSyncManager's singleton and close() disconnects it. write() turns a GATT command id into a
 * USB frame id, or into a poll. Replies reach the view model passed to connect, not this class.
 */
package usb;

import android.content.Intent;

import core.UsbSyncManager;
import device.DeviceManager;
import timebar.TimebarViewModel;

/**
 * The Timebar screen's link to a Timebar on USB: core.UsbSyncManager's link (app.usb.UsbLink),
 * whose frames reach the view model as the GATT replies of device.DeviceManager. Commands are
 * taken by their GATT ids and sent as the USB frames with the same content (the device has no
 * icon on USB).
 */
public class UsbSession {
    private final TimebarViewModel model;

    public UsbSession(Intent intent, TimebarViewModel model) {
        this.model = model;
    }

    public void open() {
        UsbSyncManager.getInstance().connect(model.getApplication(), model);
    }

    public void close() {
        UsbSyncManager.getInstance().disconnect();
    }

    /** As DeviceManager.write; a BATTERY read polls battery, timecode and its running flag. */
    public void write(byte command, byte... payload) {
        // Only these four GATT ids have a USB frame id. Every other command maps to 0, and unless
        // it is BATTERY nothing is sent for it.
        int read = command == DeviceManager.DEVICE_NAME ? 32 : command == DeviceManager.FRAMERATE ? 37
                : command == DeviceManager.RECORD ? 60 : command == DeviceManager.TIMECODE_SOURCE ? 61 : 0;
        // Checked before the mapped ids, so BATTERY always polls and its payload is dropped.
        if (command == DeviceManager.BATTERY) {
            UsbSyncManager.getInstance().poll();
        } else if (read != 0) {
            // A non-empty payload sets the top bit: FRAMERATE with a payload goes out as 37 | 0x80
            // = 165, and without one as 37.
            UsbSyncManager.getInstance().send(payload.length > 0 ? read | 0x80 : read, payload);
        }
    }
}
