package app.keys;

import java.util.UUID;

/**
 * The Bluetooth LE UUID Constants for Tentacles
 *
 */
public class BleUuids {

    // GATT default services
    public final static UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * Standard GATT 16-bit assigned numbers placed into the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public final static UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    // GATT default device info
    public final static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    // GATT default battery service
    public final static UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Custom UUID service
    public final static UUID SYNC_SERVICE = UUID.fromString("0dab0cae-2cb9-11e6-b67b-9e71128cae77");
    /**
     * The Tentacle characteristics differ from the service UUID only in the first group.
     */
    public final static UUID CONFIG_CHARACTERISTIC = UUID.fromString("0dab144c-2cb9-11e6-b67b-9e71128cae77");
    public final static UUID TIME_CHARACTERISTIC = UUID.fromString("0dab1280-2cb9-11e6-b67b-9e71128cae77");
    public final static UUID LINK_CHARACTERISTIC = UUID.fromString("0dab17e4-2cb9-11e6-b67b-9e71128cae77");

    /**
     * The values are the two wireless sync bits of a device's advertisement (the
     * TENTACLE_WIRELESS_SYNC extra), so renumbering them changes how a device's state is read.
     */
    static public class SyncState {
        public static final int NOT_STARTED = 0;
        static final int IN_PROGRESS = 1;
        static final int FAIL = 2;
        public static final int PASS = 3;
        private int state = NOT_STARTED;

        public SyncState(int state) {
            setState(state);
        }

        public int getState() {
            return this.state;
        }

        /**
         * Values outside 0..3 are ignored and the previous state is kept. The constructor then
         * leaves NOT_STARTED.
         */
        public void setState(int state) {
            switch (state) {
                case NOT_STARTED:
                case IN_PROGRESS:
                case FAIL:
                case PASS:
                    this.state = state;
                    break;
            }
        }
    }

}
