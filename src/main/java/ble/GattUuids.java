/*
 * Constants only: two 16-bit UUIDs in the Bluetooth base form for advertising, and a 128-bit
 * service and characteristic pair for the GATT server.
 */
package ble;

import java.util.UUID;

/**
 * The UUIDs the phone advertises and serves as a BLE peripheral (BleAdvertisingService).
 * The advertised two are 16-bit ones, so both and the device name fit the 31 bytes of legacy advertising.
 */
public class GattUuids {
    public static final UUID PRIMARY_ADVERTISED_UUID = UUID.fromString("0000fd7a-0000-1000-8000-00805f9b34fb");
    public static final UUID SECONDARY_ADVERTISED_UUID = UUID.fromString("0000fd7b-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID = UUID.fromString("6c1e0010-3b5f-4d2a-9a57-1f0d2c7e8b40");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("6c1e0011-3b5f-4d2a-9a57-1f0d2c7e8b40");
}
