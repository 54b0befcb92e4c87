/*
 * Listens for USB broadcasts and updates the view model's usbConnected, which drives the list's
 * USB banner. The kind argument is not stored.
 */
package devicelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivityViewModel;

import usb.UsbTentacles;

/** Receiver 0: a Tentacle attached to or detached from USB shows or hides the list's USB banner. */
public class DeviceListReceiver extends BroadcastReceiver {
    private final DeviceListActivityViewModel model;

    public DeviceListReceiver(int kind, DeviceListActivityViewModel model) {
        this.model = model;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Broadcasts with no device, or with a device that is not a Tentacle, leave usbConnected
        // as it is.
        if (device != null && UsbTentacles.isTentacleDevice(device)) {
            // The value is true only for ACTION_USB_DEVICE_ATTACHED. Any other action carrying a
            // Tentacle device, such as detach, sets it to false.
            model.usbConnected.setValue(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()));
        }
    }
}
