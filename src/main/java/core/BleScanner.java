/*
 * Runs at most one BLE scan at a time and keeps a map from BLE address to TentacleDevice that
 * grows as advertisements are parsed. startScan checks the adapter and permissions, stops any
 * previous scan, builds a single filter and a scan mode, and registers a callback that feeds each
 * result into onAdvertisement. A device object is created on the first successful parse and then
 * updated in place, so a reference obtained from getDevice sees later advertisements. The map is a
 * ConcurrentHashMap, so getDevice and getAddresses may read it while results are added.
 */
package core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.belrilix.sync.setup.R;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.tentaclelibJNI;
import com.garvaren.android.setup.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Scans for Tentacle advertisements with the phone's BluetoothLeScanner and keeps one live
 * TentacleDevice per BLE address: each scan record is parsed into it by the device library
 * (tentaclelibJNI.TentacleDeviceParseAdvertisement), with the scan's RSSI and receive time.
 */
public class BleScanner {
    /** Company id at the start of the Tentacle manufacturer data (bytes 3F 04). */
    private static final int MANUFACTURER_ID = 0x043F;
    /** The battery service UUID the older devices advertise (V1's scan filter). */
    private static final ParcelUuid LEGACY_SERVICE = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private static BleScanner instance;
    private final App app;
    /**
     * Entries are only added, never removed here, so a device stays listed after it goes silent;
     * DeviceUtils judges silence from its data.
     */
    private final Map<String, TentacleDevice> devices = new ConcurrentHashMap<>();
    /**
     * The running scan's callback, or null when none runs; stopping a scan needs this same object.
     */
    private ScanCallback scanCallback;

    private BleScanner(App app) {
        this.app = app;
    }

    /** One per application. */
    public static synchronized BleScanner getInstance() {
        // When App.getInstance returns a different object, a new scanner with an empty device map
        // replaces the old one.
        if (instance == null || instance.app != App.getInstance()) {
            instance = new BleScanner(App.getInstance());
        }
        return instance;
    }

    private static BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system offers no Bluetooth service; every caller checks for that.
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts scanning (a running scan is replaced). withLegacyScanFilter matches the older
     * devices' service UUID, else the Tentacle manufacturer data; scanDelayMode 0 scans with low
     * latency, 1 balanced, other values with low power. False when Bluetooth is off or the scan
     * permission is missing; with showErrorDialog a failing scan is shown to the user (a toast).
     */
    public boolean startScan(boolean withLegacyScanFilter, boolean showErrorDialog, int scanDelayMode) {
        if (!isBluetoothEnabled() || !PermissionUtils.hasBluetoothPermissions()) {
            return false;
        }
        // getAdapter is not null here because isBluetoothEnabled returned true; the LE scanner can
        // still be null while the adapter is switching off.
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Stopping first means a repeated startScan never leaves an earlier callback registered
        // with no way to stop it.
        stopScan();
        // An empty data array with no mask matches any advertisement carrying manufacturer data
        // under this company id, whatever the data bytes are.
        ScanFilter filter = withLegacyScanFilter ? new ScanFilter.Builder().setServiceUuid(LEGACY_SERVICE).build()
                : new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, new byte[0]).build();
        // Example: scanDelayMode 2 and -1 both fall through to SCAN_MODE_LOW_POWER.
        int mode = scanDelayMode == 0 ? ScanSettings.SCAN_MODE_LOW_LATENCY
                : scanDelayMode == 1 ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_POWER;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Without showErrorDialog a failure is neither logged nor shown.
                if (showErrorDialog) {
                    Logger.error("scan failed with error %d", errorCode);
                    Toast.makeText(app, app.getString(R.string.ble_scan_failed_toast, errorCode), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Returns true once the request is handed to the scanner, even if onScanFailed follows;
        // results keep arriving until stopScan.
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().setScanMode(mode).build(), scanCallback);
        return true;
    }

    public void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        // When Bluetooth is off the LE scanner is null and nothing is stopped, but the callback is
        // still cleared.
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private void onAdvertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        String address = result.getDevice().getAddress();
        // The stored device is passed back to the parser so the library updates it in place. A new
        // one is stored only when its first parse succeeds, so unparsable records and records
        // without a scan record add no entry.
        TentacleDevice device = devices.get(address);
        TentacleDevice parsed = device != null ? device : new TentacleDevice();
        if (record != null && tentaclelibJNI.TentacleDeviceParseAdvertisement(parsed, record.getBytes(),
                result.getRssi(), result.getTimestampNanos() / 1E09) && device == null) {
            devices.put(address, parsed);
        }
    }

    public TentacleDevice getDevice(String address) {
        return devices.get(address);
    }

    /** The BLE addresses heard so far. */
    public ArrayList<String> getAddresses() {
        // A copy, so callers can iterate over it while scanning adds addresses.
        return new ArrayList<>(devices.keySet());
    }
}
