/*
 * Reads paired devices from the device database and looks up devices the scanner has heard, all
 * through static methods; the singleton instance and its listener list hold no device state.
 * scannedDevices is a live view that rebuilds its list from the database on every iteration and
 * size call, so two calls can disagree if a device is heard in between. fromAddress records each
 * device it returns in a weak map so that addressOf can later give back the address.
 */
package tentacle;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import core.BleScanner;
import core.DeviceDatabase;
import core.DeviceUtils;
import scan.ScannedDevice;
import timecode.sync.DeviceDatabase.DeviceRecord;

/**
 * V3's view of the paired devices and what the scanner hears of them, over V2's DeviceDatabase
 * and BleScanner.
 */
public class TentacleDeviceFactory {
    private static final TentacleDeviceFactory instance = new TentacleDeviceFactory();
    public final ArrayList<Object> listeners = new ArrayList<>();

    /** The paired devices heard so far, read afresh on every use. */
    public static final Collection<ScannedDevice> scannedDevices = new AbstractCollection<ScannedDevice>() {
        private ArrayList<ScannedDevice> read() {
            ArrayList<ScannedDevice> heard = new ArrayList<>();
            // Only entries whose device has an advertisement count as heard. Each becomes a
            // ScannedDevice of 1 when unavailable, else 2.
            for (DeviceRecord entry : DeviceDatabase.getInstance().getAllDevices()) {
                TentacleDevice device = DeviceDatabase.getDeviceForEntry(entry);
                if (device != null && device.getAdvertisement() != null) {
                    heard.add(new ScannedDevice(DeviceUtils.isUnavailable(device) ? 1 : 2));
                }
            }
            return heard;
        }

        @Override
        public Iterator<ScannedDevice> iterator() {
            return read().iterator();
        }

        @Override
        public int size() {
            return read().size();
        }
    };

    /**
     * The keys are weak: an entry goes away once its device is no longer referenced elsewhere, and
     * addressOf then returns null.
     */
    private static final Map<TentacleDevice, String> addresses = new WeakHashMap<>();

    /** The device the scanner heard at this address (a new, empty one while it was not heard). */
    public static synchronized TentacleDevice fromAddress(String address) {
        TentacleDevice device = BleScanner.getInstance().getDevice(address);
        if (device == null) {
            device = new TentacleDevice();
        }
        // The address is recorded even for the empty placeholder, so addressOf also works for a
        // device not yet heard.
        addresses.put(device, address);
        return device;
    }

    /** The address a device came from through fromAddress, or null. */
    public static synchronized String addressOf(TentacleDevice device) {
        return addresses.get(device);
    }

    public static TentacleDeviceFactory getInstance() {
        return instance;
    }

    /** State 1: in range in green mode, 2: in range in red mode, 3: every device heard. */
    public static ArrayList<TentacleDevice> devicesInState(int state, boolean pairedOnly) {
        // Any state other than 1 or 2 falls through to the ALL filter.
        return DeviceDatabase.getInstance().getDevices(state == 1 ? DeviceDatabase.DeviceFilter.GREEN_MODE
                : state == 2 ? DeviceDatabase.DeviceFilter.RED_MODE : DeviceDatabase.DeviceFilter.ALL);
    }

    /** The paired device heard under this name, or null. */
    public static TentacleDevice findDevice(String name) {
        for (TentacleDevice device : devicesInState(3, true)) {
            TentacleAdvertisement advertisement = device.getAdvertisement();
            if (name.equals(advertisement.getName())) {
                return device;
            }
        }
        return null;
    }

    public static void stopScanning() {
        BleScanner.getInstance().stopScan();
    }
}
