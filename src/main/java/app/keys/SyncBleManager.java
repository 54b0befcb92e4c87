/*
 * Scans for sync devices over Bluetooth LE, connects to one at a time and exchanges commands with
 * it, reporting everything back to the app as broadcast Intents. Scan results pass through
 * scanCallback, which accepts a record only if two bytes at fixed offsets match. It then sorts the
 * device into a known list (address present in DeviceDatabase) or an unknown list and broadcasts
 * the fields parsed from the advertisement. connectToDevice stores a BluetoothGatt per address in
 * gattConnections; gattCallback then discovers services, enables notifications and turns
 * notifications, reads and command replies into broadcasts on BLE_CONNECTION_UPDATE_ACTION. Every
 * GATT read or write goes through the shared operationInProgress flag and operationQueue, so only
 * one request is outstanding; each completion callback clears the flag and starts the next queued
 * request. Most state is static and shared through the singleton returned by getInstance.
 */
package app.keys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import crypto.cipher.BlockCipher;
import crypto.block.fixed.SmallBlockCipher;
import timecode.sync.DeviceDatabase;
import timecode.sync.FrameRate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton: the constructor is private and getInstance builds the one instance on first use.
 * Device lists, handlers, the GATT map and the operation queue are static, so they outlive any
 * single connection.
 */
public class SyncBleManager {
    private static SyncBleManager instance;
    /**
     * Assigned by the constructor and used for the known/unknown decision, for persisting
     * advertising records in stopScan and for the shared secret used by encryptPayload.
     */
    private static DeviceDatabase deviceDatabase;

    /**
     * Replaced on every startScan and connectToDevice call; the scan and GATT callbacks broadcast
     * through it, so they rely on one of those calls having set it first.
     */
    private Context context;
    /**
     * Changed only by gattCallback; every send and read method refuses to act unless it equals
     * STATE_CONNECTED.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothLeScanner leScanner;

    /**
     * The four service fields stay null until onServicesDiscovered succeeds, and each send or read
     * method returns false while the service it needs is null.
     */
    private BluetoothGattService genericAccessService;
    private BluetoothGattService syncService;
    private BluetoothGattService deviceInfoService;
    private BluetoothGattService batteryService;

    /**
     * Set by connectToDevice before the connection completes; getDeviceAddress derives the key
     * into gattConnections from it, so every GATT operation targets the device chosen last.
     */
    private BluetoothDevice connectedDevice;

    /**
     * Devices whose address was found in deviceDatabase when first seen; a device's position here
     * is broadcast as its index, so clearing the list renumbers devices from 0.
     */
    private static ArrayList<BluetoothDevice> knownDevices = new ArrayList<>();
    /**
     * Devices seen while scanning whose address is not stored; indices here overlap with those in
     * knownDevices.
     */
    private static ArrayList<BluetoothDevice> unknownDevices = new ArrayList<>();
    /**
     * Last advertisement time and icon per address, kept only for known devices; read by the stale
     * check and written to the database by stopScan.
     */
    private static HashMap<String, DeviceDatabase.DeviceRecord> advertisingRecords = new HashMap<>();
    /**
     * One BluetoothGatt per device address; connectToDevice closes any earlier entry it replaces,
     * and onDisconnected removes the entry of the current device.
     */
    private static HashMap<String, BluetoothGatt> gattConnections = new HashMap<>();

    /**
     * Reset to 1 on every connection and incremented after each encrypted command; only its low
     * two bytes travel in the packet, so 65536 goes out as 0, 0 again.
     */
    private int sequenceNumber = 1;
    private boolean scanning = false;
    /**
     * Wall-clock time of the last accepted advertisement; isScanning compares against it, and the
     * initial 0 makes the first isScanning call report false.
     */
    private long lastAdvertisingTime = 0;
    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread on which
     * this class is initialised, so their runnables run there.
     */
    private static Handler staleCheckHandler = new Handler();
    private static Handler operationHandler = new Handler();
    private static Handler characteristicHandler = new Handler();
    /**
     * Gatt objects waiting to be disconnected, filled and drained by disconnect; a LinkedList
     * accepts null, which disconnect may add when no connection is stored.
     */
    private static Queue<BluetoothGatt> disconnectQueue = new LinkedList<>();

    /**
     * Chosen per connection; when true the config and battery notifications are enabled after
     * discovery and disabled again by disconnect, in addition to the time notification.
     */
    private boolean autoReconnect = false;
    /**
     * Set by writeDeviceName; the next disconnection restarts the scan once and resets the flag.
     */
    private static boolean rescanOnDisconnect = false;

    private static BluetoothManager bluetoothManager;

    /**
     * One queued GATT request: type says whether characteristic or descriptor is set, mode says
     * read or write, and value is filled only for characteristic writes.
     */
    class GattOperation {
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte mode;
        public final byte[] value;
        final byte type;

        /**
         * Characteristic read: nothing besides the characteristic is needed, because the result
         * arrives in onCharacteristicRead.
         */
        GattOperation(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
            this.descriptor = null;
            this.mode = READ;
            this.value = null;
            this.type = CHAR_OPERATION;
        }

        /**
         * Descriptor request; the descriptor's value is not copied, so whatever value it holds
         * when the request is finally executed is what gets written.
         */
        GattOperation(BluetoothGattDescriptor descriptor, byte mode) {
            this.descriptor = descriptor;
            this.characteristic = null;
            this.mode = mode;
            this.value = null;
            this.type = DESC_OPERATION;
        }

        /**
         * The value is stored with the request because the link characteristic object is shared;
         * later packets call setValue on it before this request runs, and processOperationQueue
         * reapplies this value just before writing.
         */
        GattOperation(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = null;
            this.mode = WRITE;
            this.value = value;
            this.type = CHAR_OPERATION;
        }
    }

    /**
     * READ/WRITE share numeric values with CHAR_OPERATION/DESC_OPERATION, but they are compared on
     * different fields (mode versus type), so they never clash.
     */
    private static final byte CHAR_OPERATION = 0;
    private static final byte DESC_OPERATION = 1;
    private static final byte READ = 0;
    private static final byte WRITE = 1;

    /**
     * True while a GATT request is awaiting its callback; set by the synchronized request methods
     * and cleared by the completion callbacks and by connect and disconnect handling.
     */
    private static volatile boolean operationInProgress;
    private static Queue<GattOperation> operationQueue = new ConcurrentLinkedQueue<>();

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // stopScan clears the scanning flag, which lets the following startScan pass its
            // isScanning guard and start a fresh scan with cleared device lists.
            super.onScanFailed(errorCode);
            stopScan();
            startScan(context);
            String errorMsg = "scan failed: " + errorCode;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // The scan settings set no report delay, so results arrive one at a time through
            // onScanResult and batches are not processed.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // The runnable is run at once on the callback's thread rather than posted to a
            // handler.
            processScanResult(result).run();
        }

        private Runnable processScanResult(ScanResult result) {
            // A record needs more than 24 raw bytes and the two marker bytes at 9 and 10; the
            // slice from 9 to length-9 holds N-18 bytes for an N-byte record, so the later length
            // check only passes when N is at least 37.
            return () -> {
                if (result.getDevice() != null) {
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) return;
                    byte[] scanRecordBytes = scanRecord.getBytes();
                    long advertisingTimestamp = result.getTimestampNanos();

                    if (scanRecordBytes != null && scanRecordBytes.length > 24 && isTimecodeAdvertisement(scanRecordBytes)) {
                        // The slice starts at raw byte 9, so its bytes 0 and 1 are the two marker
                        // bytes; the parsers below read this slice up to index 18, which is why it
                        // must hold more than 18 bytes.
                        byte[] advertisementData = Arrays.copyOfRange(scanRecordBytes, 9, scanRecordBytes.length - 9);
                        if (advertisementData.length > 18) {
                            handleAdvertisement(result, advertisementData);
                        }
                    }
                }
            };
        }

        // Equality of BluetoothDevice follows its address, so a device reported again by a later
        // scan result is found in either list.
        private boolean isTracked(BluetoothDevice newDevice) {
            return knownDevices.indexOf(newDevice) != -1 || unknownDevices.indexOf(newDevice) != -1;
        }

        // New devices are classified first so isKnownDevice already sees them; only known devices
        // get timecode, battery, frame-rate, charging and mode extras and a refreshed advertising
        // record, while every device gets the identity extras.
        private void handleAdvertisement(ScanResult result, byte[] advertisementBytes) {
            BluetoothDevice newDevice = result.getDevice();

            Intent broadcastIntent = new Intent("com.belrilix.sync.setup.TENTACLE_ADVERTISING_UPDATE");
            // Every accepted advertisement, known or not, refreshes this time and so keeps
            // isScanning reporting true.
            lastAdvertisingTime = System.currentTimeMillis();
            if (!isTracked(newDevice)) {
                trackNewDevice(newDevice);
            }

            if (isKnownDevice(newDevice)) {
                // The wall-clock time stored here is what the stale check subtracts from; the icon
                // is later persisted by stopScan.
                advertisingRecords.put(newDevice.getAddress(), new DeviceDatabase.DeviceRecord(System.currentTimeMillis(), getDeviceIcon(advertisementBytes)));
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_TIMECODE", getTimecodeBytes(advertisementBytes));
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_ADVERTISING_TIMESTAMP", result.getTimestampNanos());
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_BATTERY_LEVEL", getBatteryLevel(advertisementBytes));
                // Byte 5 of the slice is sent raw, separately from the byte 11 that
                // getTimecodeBytes also carries.
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_RAW", advertisementBytes[5]);
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_CHARGING", isCharging(advertisementBytes));
                broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_MODE", getDeviceMode(advertisementBytes));
            }

            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ICON", getDeviceIcon(advertisementBytes));
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME", getDeviceName(newDevice));
            // The index comes from whichever list holds the device, so a known and an unknown
            // device can share an index; only the address extra tells them apart.
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_INDEX", getDeviceIndex(newDevice));
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", newDevice.getAddress());
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_RSSI", result.getRssi());
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_CONNECTABLE", isConnectable(advertisementBytes));
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_WIRELESS_SYNC", getWirelessSync(advertisementBytes));
            broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", getProtocolVersion(advertisementBytes));

            context.sendBroadcast(broadcastIntent);
        }

        private boolean isKnownDevice(BluetoothDevice newDevice) {
            return knownDevices.indexOf(newDevice) != -1;
        }

        private int getDeviceIndex(BluetoothDevice newDevice) {
            int index = knownDevices.indexOf(newDevice);
            if (index == -1) {
                index = unknownDevices.indexOf(newDevice);
            }
            return index;
        }

        // Copies slice bytes 6 to 11 in order; for slice bytes 6..11 = 10, 20, 30, 5, 0, 25 the
        // result is {10, 20, 30, 5, 0, 25}.
        private byte[] getTimecodeBytes(byte[] advertisementBytes) {
            byte hours = advertisementBytes[6];
            byte mins = advertisementBytes[7];
            byte secs = advertisementBytes[8];
            byte frames = advertisementBytes[9];
            byte subFrames = advertisementBytes[10];
            byte frameRate = advertisementBytes[11];

            return new byte[]{hours, mins, secs, frames, subFrames, frameRate};
        }

        private byte getProtocolVersion(byte[] advertisementBytes) {
            return advertisementBytes[2];
        }

        // Only bit 0 of byte 3 counts: 0x03 gives true and 0x02 gives false.
        private boolean isConnectable(byte[] advertisementBytes) {
            return (advertisementBytes[3] & 0x01) == 1;
        }

        // Keeps the two low bits of byte 18, so the result is always 0 to 3.
        private int getWirelessSync(byte[] advertisementBytes) {
            return advertisementBytes[18] & 0x03;
        }

        private byte getDeviceMode(byte[] advertisementBytes) {
            return advertisementBytes[4];
        }

        // The signed byte is widened to int, so stored values 0x80 to 0xFF come out negative.
        private int getDeviceIcon(byte[] advertisementBytes) {
            return advertisementBytes[17];
        }

        // Byte 16 packs two values: the low seven bits are the level (0 to 127) and the top bit is
        // the charging flag; 0xE4 gives level 100 and charging true.
        private int getBatteryLevel(byte[] advertisementBytes) {
            return advertisementBytes[16] & 0x7F;
        }

        private boolean isCharging(byte[] advertisementBytes) {
            int chargingBit = advertisementBytes[16] & 0x80;
            return 128 == chargingBit;
        }

        // getName can return null, so the broadcast always carries a non-null name here, unlike
        // broadcastLastSeen, which passes the name as it is.
        private String getDeviceName(BluetoothDevice newDevice) {
            String deviceName = newDevice.getName();
            if (deviceName == null) {
                deviceName = "unknown";
            }
            return deviceName;
        }

        // Known or unknown is decided once, by a database lookup at first sighting; a device added
        // to the database later stays in unknownDevices until the lists are cleared.
        private void trackNewDevice(BluetoothDevice newDevice) {
            if (deviceDatabase.findDevice(newDevice.getAddress()) != null) {
                if (knownDevices.isEmpty() || knownDevices.indexOf(newDevice) == -1) {
                    knownDevices.add(newDevice);
                }
            } else {
                if (unknownDevices.isEmpty() || unknownDevices.indexOf(newDevice) == -1) {
                    unknownDevices.add(newDevice);
                }
            }
        }

        // Reads raw indices 9 and 10, which the caller's length check of more than 24 bytes keeps
        // in range.
        private boolean isTimecodeAdvertisement(byte[] scanRecord) {
            return scanRecord[9] == 0x3F && scanRecord[10] == 0x04;
        }
    };

    /**
     * Runs on the platform's binder threads; all results leave this class as broadcasts on
     * BLE_CONNECTION_UPDATE_ACTION through the stored context.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states such as connecting and disconnecting are ignored; only the
            // connected and disconnected states change anything.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onConnected(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(gatt);
            }
            String connStateMsg = "new conn state " + newState;
        }

        // The in-progress flag is reset so a request left over from an earlier connection cannot
        // block the new one, and the sequence number restarts at 1 for the first encrypted
        // command.
        private void onConnected(BluetoothGatt gatt) {
            connectionState = BluetoothProfile.STATE_CONNECTED;
            operationInProgress = false;
            sequenceNumber = 1;

            // CONNECTED goes out before service discovery; commands sent in response fail until
            // onServicesDiscovered fills the service fields.
            Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
            intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, CONNECTED);
            context.sendBroadcast(intent);

            bluetoothAdapter.cancelDiscovery();
            gatt.discoverServices();
        }

        // Full teardown happens only if the closed gatt is the one stored for the current device;
        // any other gatt (for example one replaced by a newer connection) is just closed, leaving
        // the current connection state alone.
        private void onDisconnected(BluetoothGatt gatt) {
            BluetoothGatt currentGatt = gattConnections.get(getDeviceAddress());
            String deviceAddress;
            if (currentGatt != null && currentGatt.equals(gatt)) {
                deviceAddress = currentGatt.getDevice().getAddress();
                currentGatt.close();
                // The entry is removed before connectedDevice is cleared, because getDeviceAddress
                // returns an empty string afterwards and the removal would miss.
                gattConnections.remove(getDeviceAddress());
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Queued requests belong to the closed gatt; clearing them keeps them from running
                // on the next connection.
                operationQueue.clear();
                operationInProgress = false;
                genericAccessService = null;
                syncService = null;
                deviceInfoService = null;
                connectedDevice = null;
            } else {
                deviceAddress = gatt.getDevice().getAddress();
                gatt.close();
            }
            if (rescanOnDisconnect) {
                rescanOnDisconnect = false;
                restartScan();
            }

            Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
            intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, DISCONNECTED);
            intent.putExtra(DEVICE_ADDRESS, deviceAddress);
            context.sendBroadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each service is looked up independently and may be null; nothing further happens
            // unless the sync service exists.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                genericAccessService = gatt.getService(BleUuids.GENERIC_ACCESS_SERVICE);
                syncService = gatt.getService(BleUuids.SYNC_SERVICE);
                deviceInfoService = gatt.getService(BleUuids.DEVICE_INFO_SERVICE);
                batteryService = gatt.getService(BleUuids.BATTERY_SERVICE);
                if (syncService != null) {
                    // The config notification is enabled 100 ms later from characteristicHandler,
                    // the battery notification at once; writeDescriptor serialises all of these
                    // with the time notification below.
                    if (autoReconnect) {
                        Runnable runnable = () -> {
                            if (characteristicHandler != null) {
                                if (syncService.getCharacteristic(BleUuids.CONFIG_CHARACTERISTIC) != null) {
                                    enableNotification(syncService.getCharacteristic(BleUuids.CONFIG_CHARACTERISTIC));
                                }
                            }
                        };
                        characteristicHandler.postDelayed(runnable, 100);
                        enableNotification(batteryService.getCharacteristic(BleUuids.BATTERY_LEVEL_CHARACTERISTIC));
                    }
                    enableNotification(syncService.getCharacteristic(BleUuids.TIME_CHARACTERISTIC));

                    // This broadcast follows the enable requests immediately, so the descriptor
                    // writes may still be queued or in flight when receivers get it.
                    Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
                    intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, ENABLED_NOTIFICATION);
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completion releases the single-request lock whatever the status, then the next
            // queued request starts.
            super.onDescriptorWrite(gatt, descriptor, status);
            operationInProgress = false;
            processOperationQueue();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            operationInProgress = false;
            processOperationQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Matching is on the lowercase text produced by UUID.toString, so the literals must be
            // lowercase; 2a19 is the standard Battery Level characteristic and unlisted UUIDs are
            // ignored.
            switch (characteristic.getUuid().toString()) {
                case "0dab1280-2cb9-11e6-b67b-9e71128cae77":
                    handleReply(characteristic);
                    break;
                case "00002a19-0000-1000-8000-00805f9b34fb":
                    broadcastBatteryLevel(characteristic);
                    break;
                case "0dab144c-2cb9-11e6-b67b-9e71128cae77":
                    broadcastTimecode(characteristic);
                    break;
                default:
                    String errorMessage = "unkown characteristic uuid received: " + characteristic.getUuid().toString();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status read requested here is queued, because operationInProgress is still true;
            // it runs once the flag is cleared two lines below.
            switch (characteristic.getUuid().toString()) {
                case "0dab144c-2cb9-11e6-b67b-9e71128cae77":
                    readStatus();
                    break;
                default:
                    break;
            }
            operationInProgress = false;
            processOperationQueue();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // On a failed read nothing is broadcast, but the flag is still cleared so the queue
            // keeps moving; the cast length wraps for payloads over 127 bytes (200 becomes -56).
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] payload = characteristic.getValue();

                switch (characteristic.getUuid().toString()) {
                    // 2a19, 2a26, 2a27 and 2a25 are the standard Battery Level, Firmware Revision
                    // String, Hardware Revision String and Serial Number String characteristics.
                    case "00002a19-0000-1000-8000-00805f9b34fb":
                        broadcastPacket(payload, BATTERY_LEVEL, (byte) payload.length);
                        break;
                    case "00002a26-0000-1000-8000-00805f9b34fb":
                        broadcastPacket(payload, FIRMWARE_REVISION, (byte) payload.length);
                        break;
                    case "00002a27-0000-1000-8000-00805f9b34fb":
                        broadcastPacket(payload, HARDWARE_REVISION, (byte) payload.length);
                        break;
                    case "00002a25-0000-1000-8000-00805f9b34fb":
                        broadcastPacket(payload, SERIAL_NUMBER, (byte) payload.length);
                        break;
                }
            }
            operationInProgress = false;
            processOperationQueue();
        }

        private void broadcastBatteryLevel(BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
            intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, BATTERY_LEVEL);
            intent.putExtra(BLE_PAYLOAD, characteristic.getValue());
            context.sendBroadcast(intent);
        }

        // Shared by reads and command replies; receivers tell packets apart by the type extra and
        // get the payload and its length separately.
        private void broadcastPacket(byte[] payload, byte packetType, byte payloadLength) {
            Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
            intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, packetType);
            intent.putExtra(BLE_PAYLOAD, payload);
            intent.putExtra(BLE_PAYLOAD_LENGTH, payloadLength);
            context.sendBroadcast(intent);
        }

        private void broadcastTimecode(BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(BLE_CONNECTION_UPDATE_ACTION);
            intent.putExtra(BLE_CONNECTION_UPDATE_TYPE, TIMECODE_PAYLOAD);
            intent.putExtra(BLE_PAYLOAD, characteristic.getValue());
            context.sendBroadcast(intent);
        }

        // forwards a reply's payload by opcode; some replies with response code 13 trigger a follow-up control code
        private void handleReply(BluetoothGattCharacteristic characteristic) {
            // Reply layout mirrors writePacket's header: byte 0 opcode, byte 2 declared payload
            // length, byte 3 response code and payload from byte 4; replies shorter than the
            // header are dropped.
            byte[] packet = characteristic.getValue();
            if (packet == null || packet.length < COMMAND_HEADER_LENGTH) {
                return;
            }
            byte cmdOpCode = packet[0];
            // The declared length is forwarded as received and is not checked against the actual
            // length of the copied payload.
            byte payloadLength = packet[2];
            byte[] payload = Arrays.copyOfRange(packet, COMMAND_HEADER_LENGTH, packet.length);
            switch (cmdOpCode) {
                case REQUEST_SHARED_SECRET:
                    broadcastPacket(payload, (byte) 53, payloadLength);
                    break;
                case SET_PRESET_DEVICE_ICON:
                    broadcastPacket(payload, (byte) 57, payloadLength);
                    break;
                // The bare numbers 5, 9 and 48 are also the opcodes that readActiveUserBits,
                // readStatus and readDeviceName send as control codes.
                case 20:
                    broadcastPacket(payload, (byte) 54, payloadLength);
                    break;
                case 48:
                    broadcastPacket(payload, (byte) 58, payloadLength);
                    break;
                case SET_SYNC_ENGINE:
                    broadcastPacket(payload, (byte) 64, payloadLength);
                    break;
                case VERIFY_SESSION:
                    broadcastPacket(payload, (byte) 55, payloadLength);
                    break;
                case -1:
                    broadcastPacket(payload, (byte) 56, payloadLength);
                    break;
                // Instead of forwarding the payload, a status read is queued through the same link
                // characteristic.
                case SET_TIMECODE:
                    readStatus();
                    break;
                case AUTO_POWER_OFF_TIME:
                    broadcastPacket(payload, (byte) 37, payloadLength);
                    break;
                case SET_VOLUME:
                    broadcastPacket(payload, (byte) 39, payloadLength);
                    break;
                case SET_AUTO_MIC:
                    broadcastPacket(payload, (byte) 41, payloadLength);
                    break;
                case USERBITS_FLAGS:
                    broadcastPacket(payload, (byte) 45, payloadLength);
                    if (13 == packet[3]) {
                        readActiveUserBits();
                    }
                    break;
                case 5:
                    broadcastPacket(payload, (byte) 47, payloadLength);
                    break;
                case SET_USERBITS:
                    broadcastPacket(payload, (byte) 48, payloadLength);
                    if (13 == packet[3]) {
                        readActiveUserBits();
                    }
                    break;
                case 9:
                    broadcastPacket(payload, (byte) 34, payloadLength);
                    break;
                case SET_FRAMERATE:
                    broadcastPacket(payload, (byte) 35, payloadLength);
                    if (13 == packet[3]) {
                        readStatus();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If the system service is missing, the adapter stays null and isBluetoothEnabled reports
     * false; getInstance calls this again while the manager or scanner is still null.
     */
    private static void initBluetoothAdapter(Context context) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Order matters: the adapter first, then the database that the scan callback and stale check
     * read, then the stale-check loop, which runs for the rest of the process.
     */
    private SyncBleManager(Context context) {
        initBluetoothAdapter(context);
        deviceDatabase = new DeviceDatabase(context);
        startStaleCheck(context);
    }

    /**
     * Every 2000 ms, each known device whose last advertisement is at least 3000 ms old gets a
     * last-seen broadcast: a record from time t checked at t+4000 reports 4000, while at t+2500
     * nothing is sent.
     */
    private static void startStaleCheck(Context context) {
        Runnable staleCheckRunnable = new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();

                for (BluetoothDevice device : knownDevices) {
                    DeviceDatabase.DeviceRecord advertisingRecord = advertisingRecords.get(device.getAddress());

                    if (advertisingRecord != null) {
                        long lastSeen = timestamp - advertisingRecord.lastSeen;
                        if (lastSeen >= STALE_MODE_FREQUENCY_MS) {
                            broadcastLastSeen(device, lastSeen, context);
                        }
                    }
                }

                // Reposts itself unconditionally; nothing in this class removes it from
                // staleCheckHandler.
                staleCheckHandler.postDelayed(this, PASSIVE_SCAN_FREQUENCY_MS);
            }
        };
        staleCheckHandler.postDelayed(staleCheckRunnable, PASSIVE_SCAN_FREQUENCY_MS);
    }

    /**
     * Uses the same action as live advertisement updates but carries a last-seen age instead of
     * timecode data, so receivers distinguish the two by their extras.
     */
    private static void broadcastLastSeen(BluetoothDevice device, long lastSeen, Context context) {
        Intent broadcastIntent = new Intent("com.belrilix.sync.setup.TENTACLE_ADVERTISING_UPDATE");

        broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_LAST_SEEN", lastSeen);
        broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_INDEX", knownDevices.indexOf(device));
        broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME", device.getName());
        broadcastIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", device.getAddress());

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * The first context builds the instance; later contexts are used only to retry adapter setup
     * when the manager or scanner is still null.
     */
    public static SyncBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncBleManager(context);
        }

        if (bluetoothManager == null || leScanner == null) {
            initBluetoothAdapter(context);
        }

        return instance;
    }

    /**
     * Starts only when Bluetooth is on and isScanning reports false; the filter passes only
     * devices advertising the battery service UUID, and previous device lists are cleared so
     * indices restart at 0.
     */
    public void startScan(Context context) {
        this.context = context;
        if (isBluetoothEnabled() && !isScanning()) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            List<ScanFilter> filterList = new ArrayList<>();
            filterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUuids.BATTERY_SERVICE)).build());

            clearScanResults();
            leScanner.startScan(filterList, settings, scanCallback);
            scanning = true;
        }
    }

    /**
     * Also empties advertisingRecords, so the stale check has nothing to report until devices are
     * seen again.
     */
    public void clearScanResults() {
        unknownDevices.clear();
        knownDevices.clear();
        advertisingRecords.clear();
    }

    /**
     * Before stopping, the last-seen time, name and icon of every known device are written to the
     * database; with Bluetooth off or no scanner, neither saving nor stopping happens.
     */
    public void stopScan() {
        if (leScanner != null && isBluetoothEnabled()) {
            for (BluetoothDevice device : knownDevices) {
                DeviceDatabase.DeviceRecord deviceRecord = advertisingRecords.get(device.getAddress());

                if (deviceRecord != null) {
                    deviceDatabase.updateDevice(device.getAddress(), deviceRecord.lastSeen, device.getName(), deviceRecord.deviceIcon);
                }
            }
            leScanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    public boolean isScanning() {
        // no advertisement received for a while means the scan is treated as stopped
        long sinceLastAdvertisement = System.currentTimeMillis() - lastAdvertisingTime;
        // With the 6000 ms threshold, a last advertisement at time t makes a call at t+7000 clear
        // the flag, so startScan will then start a scan again.
        if (sinceLastAdvertisement > STALE_LAST_SEEN_THRESHOLD_MS) {
            scanning = false;
        }
        return scanning;
    }

    /**
     * startScan reuses the context stored by earlier calls.
     */
    public void restartScan() {
        stopScan();
        startScan(context);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Looks only among unknown devices and connects without the extra config and battery
     * notifications.
     */
    public void connectToDevice(String deviceAddress, Context context) {
        connectToDevice(deviceAddress, unknownDevices, context, false);
    }

    /**
     * Looks only among known devices; autoReconnect decides whether config and battery
     * notifications are also handled.
     */
    public void connectToDevice(String deviceAddress, Context context, boolean autoReconnect) {
        connectToDevice(deviceAddress, knownDevices, context, autoReconnect);
    }

    /**
     * If no device in the list matches the address, nothing happens and the previous
     * connectedDevice stays; connectGatt with autoConnect false requests a direct connection from
     * the main looper.
     */
    private void connectToDevice(String deviceAddress, ArrayList<BluetoothDevice> list, Context context, boolean autoReconnect) {
        this.context = context;
        this.autoReconnect = autoReconnect;
        for (BluetoothDevice device : list) {
            if (device.getAddress().equals(deviceAddress)) {
                connectedDevice = device;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (connectedDevice != null) {
                        BluetoothGatt gatt = connectedDevice.connectGatt(context, false, gattCallback);
                        // A second connect to the same address closes the earlier gatt; that
                        // gatt's disconnect callback then takes the non-current branch of
                        // onDisconnected.
                        BluetoothGatt earlier = gattConnections.put(deviceAddress, gatt);
                        if (earlier != null) earlier.close();
                    }
                });
            }
        }
    }

    public String getDeviceName() {
        return connectedDevice != null ? connectedDevice.getName() : "";
    }

    /**
     * The empty string returned without a device matches no key in gattConnections, so GATT
     * requests then do nothing.
     */
    public String getDeviceAddress() {
        return connectedDevice != null ? connectedDevice.getAddress() : "";
    }

    public int getConnectionState() {
        return connectionState;
    }


    /**
     * Both device lists are emptied entirely, not just this device, so every index is reassigned
     * on the next advertisements; the result is the database's removal result.
     */
    public boolean forgetDevice(String deviceAddress) {
        unknownDevices.clear();
        knownDevices.clear();
        advertisingRecords.remove(deviceAddress);
        return deviceDatabase.removeDevice(deviceAddress);
    }

    void clearNewDevices() {
        unknownDevices.clear();
    }

    public void clearUnknownDevices() {
        unknownDevices.clear();
    }

    public ArrayList<DeviceDatabase.DeviceRecord> getStoredDevices() {
        return deviceDatabase.getAllDevices();
    }

    /**
     * Sent unencrypted with 16 declared payload bytes and flags 0x0B; the shared secret used by
     * encryptPayload is read from the database.
     */
    boolean writeSharedSecret(byte[] sharedSecret) {
        return sendCommandChecked(REQUEST_SHARED_SECRET, sharedSecret, (byte) 16, "writeSharedSecret failed", (byte) 0X0B, false);
    }

    /**
     * Payload of seven bytes: 1, 1, key, fps, NTSC flag, drop-frame flag, 0; for key 3 at 25 fps
     * non-NTSC non-drop it is {1, 1, 3, 25, 0, 0, 0}.
     */
    public boolean writeSyncMasterMode(byte key, FrameRate frameRate) {
        byte[] payload = new byte[]{
                1, 1, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0), (byte) (frameRate.isDropFrame() ? 1 : 0), 0
        };
        return sendCommand(SET_SYNC_ENGINE, payload, (byte) payload.length, "writeSyncMasterMode failed");
    }

    /**
     * The trailing 0 becomes 1 and is followed by hours, minutes and seconds, giving ten bytes
     * under the same opcode.
     */
    public boolean writeSyncMasterModeExtended(byte key, FrameRate frameRate, byte hours, byte minutes, byte seconds) {
        byte[] payload = new byte[]{
                1, 1, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0), (byte) (frameRate.isDropFrame() ? 1 : 0), 1, hours, minutes, seconds
        };
        return sendCommand(SET_SYNC_ENGINE, payload, (byte) payload.length, "writeSyncMasterMode failed");
    }

    /**
     * Second byte 0 instead of 1 and no trailing byte, so the payload is six bytes.
     */
    public boolean writeSyncSlaveMode(byte key, FrameRate frameRate) {
        byte[] payload = new byte[]{
                1, 0, key, (byte) frameRate.getFps(), (byte) (frameRate.isNtsc() ? 1 : 0), (byte) (frameRate.isDropFrame() ? 1 : 0)
        };
        return sendCommand(SET_SYNC_ENGINE, payload, (byte) payload.length, "writeSyncSlaveMode failed");
    }

    /**
     * The declared length is fixed here, and writePacket copies exactly that many bytes plus the
     * two sequence bytes, so the array passed in must be exactly three bytes long; the same holds
     * for each fixed length below.
     */
    public boolean writeFrameRate(byte[] framerateValue) {
        return sendCommand(SET_FRAMERATE, framerateValue, (byte) 3, "writeFrameRateCharValue failed");
    }

    public boolean writeAutoPowerOff(byte[] autopowerValue) {
        return sendCommand(AUTO_POWER_OFF_TIME, autopowerValue, (byte) 1, "writeAutoPowerOffCharValue failed");
    }

    public boolean writeOutputVolume(byte[] outputVolumeValue) {
        return sendCommand(SET_VOLUME, outputVolumeValue, (byte) 1, "writeOutputVolumeCharValue failed");
    }

    public boolean writeAutoMicEnable(byte[] autoMicEnableValue) {
        return sendCommand(SET_AUTO_MIC, autoMicEnableValue, (byte) 1, "writeAutoMicEnableCharValue failed");
    }

    public boolean writePresetUserBits(byte[] presetUserBitsValue) {
        return sendCommand(SET_USERBITS, presetUserBitsValue, (byte) 9, "writePresetUserBitsCharValue failed");
    }

    public boolean writeTimecode(byte[] timecodeValue) {
        return sendCommand(SET_TIMECODE, timecodeValue, (byte) 4, "writeTimeCodeCharValue failed");
    }

    public boolean writeRtcTime(byte[] rtcTimeValue) {
        return sendCommand(SET_RTC_TIME, rtcTimeValue, (byte) 6, "writeRTCTimeCharValue failed");
    }

    public boolean writeUserBitsSettings(byte[] userbitSettingsValue) {
        return sendCommand(USERBITS_FLAGS, userbitSettingsValue, (byte) 1, "writeUserBitsSettingsCharValue failed");
    }

    public boolean writeDeviceIcon(byte[] deviceIconValue) {
        return sendCommand(SET_PRESET_DEVICE_ICON, deviceIconValue, (byte) 1, "writeDeviceIconCharValue failed");
    }

    /**
     * Control codes carry no payload and no sequence number; any reply comes back through
     * handleReply.
     */
    public boolean readActiveUserBits() {
        return writeControlCode((byte) 5);
    }

    public boolean readStatus() {
        return writeControlCode((byte) 9);
    }

    /**
     * Reuses the opcode of the matching set command, sent as a header-only control packet.
     */
    public boolean readPresetUserBits() {
        return writeControlCode(SET_USERBITS);
    }

    public boolean readDeviceName() {
        return writeControlCode((byte) 48);
    }

    public boolean readDeviceIcon() {
        return writeControlCode(SET_PRESET_DEVICE_ICON);
    }

    /**
     * Empty payload, so the encrypted packet is just the header plus the two sequence bytes.
     */
    public boolean writeVerifyConnection() {
        return sendCommand(VERIFY_SESSION, new byte[0], (byte) 0, "writeVerifyConnection failed");
    }

    /**
     * Writes the generic access device-name characteristic; true means only that the write was
     * issued or queued, and the next disconnection will restart scanning.
     */
    public boolean writeDeviceName(byte[] payload) {
        if (genericAccessService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = genericAccessService.getCharacteristic(BleUuids.DEVICE_NAME_CHARACTERISTIC);
            if (characteristic != null) {
                characteristic.setValue(payload);
                writeCharacteristic(characteristic, payload);
                rescanOnDisconnect = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sent unencrypted with an empty payload and flags 0x0F instead of 0x0B.
     */
    boolean writeStopLinkMode() {
        return sendCommandChecked(DISCONNECT_FROM_APP, new byte[0], (byte) 0, "writeStopLinkMode failed", (byte) 0X0F, false);
    }

    /**
     * The packet is a bare header: opcode, 0, declared length 0 and flags 0x0A.
     */
    private boolean writeControlCode(byte cmdOpcode) {
        if (syncService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = syncService.getCharacteristic(BleUuids.LINK_CHARACTERISTIC);
            if (characteristic != null) {
                byte[] packet = {cmdOpcode, 0, 0, 0X0A};
                characteristic.setValue(packet);
                writeCharacteristic(characteristic, packet);
                return true;
            }
        }
        return false;
    }

    /**
     * Every command sent through here is encrypted with flags 0x0B.
     */
    private boolean sendCommand(byte command, byte[] payload, byte payloadLength, String errorMessage) {
        return sendCommandChecked(command, payload, payloadLength, errorMessage, (byte) 0X0B, true);
    }

    /**
     * Requires the sync service, a connected state and a chosen device; unencrypted commands are
     * one write, encrypted ones are two writes queued in order on the link characteristic.
     */
    private boolean sendCommandChecked(byte command, byte[] payload, byte payloadLength, String errorMessage, byte flags, boolean encrypted) {
        if (syncService != null && connectionState == BluetoothProfile.STATE_CONNECTED && connectedDevice != null) {
            BluetoothGattCharacteristic characteristic = syncService.getCharacteristic(BleUuids.LINK_CHARACTERISTIC);
            if (characteristic == null) {
                return false;
            } else if (!encrypted) {
                writePacket(characteristic, command, payload, payloadLength, flags, encrypted);
            } else {
                // the payload gets the low two bytes of the sequence number appended;
                // the sent packet is then followed by its encrypted digest
                ByteBuffer buffer = ByteBuffer.allocate(4);
                // ByteBuffer writes big-endian, so sequence 258 becomes {0, 0, 1, 2} and {1, 2} is
                // appended; writeAutoPowerOff({30}) then sends {0x01, 0, 1, 0x0B, 30, 1, 2}.
                buffer.putInt(sequenceNumber);
                byte[] seqBytes = buffer.array();

                byte[] packetBytes = new byte[payload.length + 2];
                System.arraycopy(payload, 0, packetBytes, 0, payload.length);
                System.arraycopy(seqBytes, 2, packetBytes, payload.length, 2);

                byte[] commandBytes = writePacket(characteristic, command, packetBytes, payloadLength, flags, true);
                // Advanced only after the packet is built, so the packet and its cipher output
                // carry the same number.
                sequenceNumber++;

                byte[] encryptedPayload = encryptPayload(commandBytes);
                if (encryptedPayload == null) return false;

                // The second packet declares 16 payload bytes and carries the cipher output under
                // opcode WRITE_ENCRYPTED_PAYLOAD, with the same flags as the command.
                writePacket(characteristic, WRITE_ENCRYPTED_PAYLOAD, encryptedPayload, (byte) ENCRYPTED_PAYLOAD_LENGTH, flags, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Byte 1 of the header is always 0; for encrypted packets two bytes beyond the declared length
     * are copied, so payload must hold at least len bytes or arraycopy throws.
     */
    private byte[] writePacket(BluetoothGattCharacteristic characteristic, byte command, byte[] payload, byte payloadLength, byte flags, boolean encrypted) {
        int len = encrypted ? (payloadLength + 2) : payloadLength;
        byte[] bytes = new byte[COMMAND_HEADER_LENGTH + len];

        bytes[0] = command;
        bytes[2] = payloadLength;
        bytes[3] = flags;
        System.arraycopy(payload, 0, bytes, COMMAND_HEADER_LENGTH, len);

        characteristic.setValue(bytes);
        writeCharacteristic(characteristic, bytes);
        return bytes;
    }

    /**
     * The cipher input is the key in the first 16 bytes, a fixed three-byte block at 16 to 18 and
     * the whole sent packet from offset 19; a 7-byte packet gives 26 input bytes and 16 output
     * bytes are read back.
     */
    private byte[] encryptPayload(byte[] payload) {
        // The key comes from the stored record of the connected address, so encrypted commands
        // need a record with a shared secret.
        byte[] key = deviceDatabase.findDevice(getDeviceAddress()).sharedSecret;
        byte[] sequence = new byte[]{4, 5, 6};
        byte[] input = new byte[ENCRYPTED_PAYLOAD_LENGTH + sequence.length + payload.length];

        System.arraycopy(key, 0, input, 0, key.length);
        System.arraycopy(sequence, 0, input, ENCRYPTED_PAYLOAD_LENGTH, sequence.length);
        System.arraycopy(payload, 0, input, ENCRYPTED_PAYLOAD_LENGTH + sequence.length, payload.length);

        BlockCipher blockCipher = new SmallBlockCipher();
        blockCipher.getOutputStream().write(input);
        byte[] cipherText = new byte[ENCRYPTED_PAYLOAD_LENGTH];
        blockCipher.getInputStream().read(cipherText);
        blockCipher.close();
        return cipherText;
    }

    /**
     * The value arrives later in onCharacteristicRead and is broadcast as SERIAL_NUMBER; true
     * means only that the read was issued or queued.
     */
    public boolean readSerialNumber() {
        if (deviceInfoService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(BleUuids.SERIAL_NUMBER_CHARACTERISTIC);
            if (characteristic != null) {
                readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast later as HARDWARE_REVISION when the read completes.
     */
    public boolean readHardwareRevision() {
        if (deviceInfoService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(BleUuids.HARDWARE_REVISION_CHARACTERISTIC);
            if (characteristic != null) {
                readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast later as BATTERY_LEVEL; unsolicited level changes arrive through notifications
     * instead.
     */
    public boolean readBatteryLevel() {
        if (batteryService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = batteryService.getCharacteristic(BleUuids.BATTERY_LEVEL_CHARACTERISTIC);
            if (characteristic != null) {
                readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast later as FIRMWARE_REVISION when the read completes.
     */
    public boolean readFirmwareRevision() {
        if (deviceInfoService != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(BleUuids.FIRMWARE_REVISION_CHARACTERISTIC);
            if (characteristic != null) {
                readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so the test-and-set of operationInProgress cannot interleave with the other
     * request methods; without a gatt or connection the request is dropped silently.
     */
    private synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());
        if (gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (operationInProgress) {
                operationQueue.add(new GattOperation(characteristic));
            } else {
                operationInProgress = true;
                gatt.readCharacteristic(characteristic);
            }
        }
    }

    /**
     * The value is set again right before writing because the shared characteristic may hold a
     * different packet set by a later caller.
     */
    private synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());
        if (gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (operationInProgress) {
                operationQueue.add(new GattOperation(characteristic, value));
            } else {
                operationInProgress = true;
                characteristic.setValue(value);
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Used for notification enable and disable; queued entries keep only the descriptor, and its
     * value is read when the write finally runs.
     */
    private synchronized void writeDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());
        if (gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (operationInProgress) {
                operationQueue.add(new GattOperation(descriptor, WRITE));
            } else {
                operationInProgress = true;
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Called after each completion clears the flag; it takes exactly one request, marks it in
     * progress and dispatches on type and mode.
     */
    private synchronized void processOperationQueue() {
        // an operation started meanwhile on another thread processes the queue when it completes
        if (operationInProgress) {
            return;
        }

        // While disconnected, queued requests stay in the queue until onDisconnected clears it.
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());

        if (!operationQueue.isEmpty() && connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            operationInProgress = true;
            GattOperation operation = operationQueue.remove();
            if (operation.type == DESC_OPERATION) {
                if (operation.mode == READ) {
                    gatt.readDescriptor(operation.descriptor);
                } else {
                    gatt.writeDescriptor(operation.descriptor);
                }
            } else if (operation.type == CHAR_OPERATION) {
                if (operation.mode == READ) {
                    gatt.readCharacteristic(operation.characteristic);
                } else {
                    operation.characteristic.setValue(operation.value);
                    gatt.writeCharacteristic(operation.characteristic);
                }
            }
        }
    }

    /**
     * Disable writes are issued or queued first, then the current gatt is queued and disconnected
     * 10 ms later on the main looper; onDisconnected then clears any disable writes still waiting.
     */
    public void disconnect() {
        if (syncService != null) {
            disableNotification(syncService.getCharacteristic(BleUuids.TIME_CHARACTERISTIC));
            if (autoReconnect) {
                disableNotification(syncService.getCharacteristic(BleUuids.CONFIG_CHARACTERISTIC));
            }
        }
        if (batteryService != null) {
            if (autoReconnect) {
                disableNotification(batteryService.getCharacteristic(BleUuids.BATTERY_LEVEL_CHARACTERISTIC));
            }
        }
        disconnectQueue.add(gattConnections.get(getDeviceAddress()));

        Runnable runnable = () -> {
            // Removes the oldest entry, so successive disconnect calls are served in order.
            BluetoothGatt gatt = disconnectQueue.remove();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (gatt != null) {
                    gatt.disconnect();
                }
            });
            if (!disconnectQueue.isEmpty()) {
                operationHandler.postDelayed(this::disconnect, 100);
            }
        };
        operationHandler.postDelayed(runnable, 10);
    }

    /**
     * Notifications are enabled locally and then on the device by writing the enable value to the
     * first descriptor only; a characteristic without descriptors is enabled only locally.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());
        if (gatt != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                writeDescriptor(descriptor);
                break;
            }
        }
    }

    /**
     * Mirrors enableNotification: local disable, then the disable value written to the first
     * descriptor only.
     */
    private void disableNotification(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gattConnections.get(getDeviceAddress());
        if (gatt != null) {
            gatt.setCharacteristicNotification(characteristic, false);
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                writeDescriptor(descriptor);
                break;
            }
        }
    }

    /**
     * Action and extra keys for connection, notification, read and reply broadcasts; advertisement
     * updates use a separate action.
     */
    static final String BLE_CONNECTION_UPDATE_ACTION = "com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION";
    static final String DEVICE_ADDRESS = "com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS";
    static final String BLE_CONNECTION_UPDATE_TYPE = "com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE";
    static final String BLE_PAYLOAD = "com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD";
    static final String BLE_PAYLOAD_LENGTH = "com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD_LENGTH";

    /**
     * Values of the update-type extra; command replies use their own type numbers, chosen in
     * handleReply.
     */
    public static final byte CONNECTED = 0X11;
    public static final byte DISCONNECTED = 0X12;
    public static final byte ENABLED_NOTIFICATION = 0X13;
    public static final byte TIMECODE_PAYLOAD = 0X21;
    public static final byte BATTERY_LEVEL = 0X2B;
    public static final byte FIRMWARE_REVISION = 0X32;
    public static final byte HARDWARE_REVISION = 0X33;
    public static final byte SERIAL_NUMBER = 0X34;

    /**
     * Header of every link packet: opcode, an unused zero byte, declared length and flags.
     */
    static final byte COMMAND_HEADER_LENGTH = 4;
    /**
     * Both the length of the cipher output and the length of the key area at the start of the
     * cipher input.
     */
    static final int ENCRYPTED_PAYLOAD_LENGTH = 16;

    /**
     * Opcodes placed in byte 0 of link packets and matched against byte 0 of replies in
     * handleReply.
     */
    private static final byte SET_SYNC_ENGINE = 0X41;
    private static final byte SET_FRAMERATE = 0X0A;
    private static final byte SET_RTC_TIME = 0X08;
    private static final byte SET_TIMECODE = 0X00;
    private static final byte SET_USERBITS = 0X06;
    private static final byte USERBITS_FLAGS = 0X04;
    private static final byte AUTO_POWER_OFF_TIME = 0X01;
    private static final byte SET_VOLUME = 0X02;
    private static final byte SET_AUTO_MIC = 0X03;
    private static final byte VERIFY_SESSION = 0X51;
    private static final byte WRITE_ENCRYPTED_PAYLOAD = 0X50;
    private static final byte SET_PRESET_DEVICE_ICON = 0X10;
    private static final byte REQUEST_SHARED_SECRET = 0X0E;
    private static final byte DISCONNECT_FROM_APP = 0X36;
    /**
     * The stale check runs every 2 s, a known device is reported once 3 s pass without its
     * advertisement, and scanning counts as stopped after 6 s without any accepted advertisement.
     */
    private static final int PASSIVE_SCAN_FREQUENCY_MS = 2000;
    private static final int STALE_MODE_FREQUENCY_MS = 3000;
    private static final int STALE_LAST_SEEN_THRESHOLD_MS = 6000;
}
