/*
 * Gives bound clients the service instance itself, which works only for bindings within the same
 * process.
 */
package ble;

import android.os.Binder;

import com.garvaren.android.setup.data.bluetooth.BleAdvertisingService;

/** Local binder of the BLE advertising service. */
public class ServiceBinder extends Binder {
    public final BleAdvertisingService service;

    public ServiceBinder(BleAdvertisingService service) {
        this.service = service;
    }
}
