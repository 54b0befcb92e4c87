/*
 * Extends the paired-device store with a deviceType column and joins stored entries with what
 * BleScanner currently hears. ensureTypeColumn adds the column on first use before any query here
 * reads or writes it, so databases without it gain it. getEntries prefers the type from a live
 * advertisement and falls back to the stored one. getDevices filters the live devices of paired
 * entries by mode and availability. The methods here that open a database handle close it before
 * returning.
 */
package core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.App;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The paired devices (V1's SQLite store, timecode.sync.DeviceDatabase, plus the device type in
 * column deviceType) together with their live state: each entry's latest advertisement as the
 * scanner (BleScanner) heard it.
 */
public class DeviceDatabase extends timecode.sync.DeviceDatabase {

    /** GREEN_MODE / RED_MODE: the entries heard now in green / red mode; ALL: every entry heard. */
    public enum DeviceFilter { GREEN_MODE, RED_MODE, ALL }

    private static DeviceDatabase instance;
    private final App app;

    private DeviceDatabase(App app) {
        super(app);
        this.app = app;
    }

    /** One per application (its database lives in the application's files). */
    public static synchronized DeviceDatabase getInstance() {
        // When App.getInstance returns a different object, a new store on that application
        // replaces the old one.
        if (instance == null || instance.app != App.getInstance()) {
            instance = new DeviceDatabase(App.getInstance());
        }
        return instance;
    }

    /** The live device of this identifier (BLE address), null while it was not heard. */
    public static TentacleDevice getDevice(String identifier) {
        // Only addresses the scanner has parsed at least once give a device; being paired alone
        // does not.
        return BleScanner.getInstance().getDevice(identifier);
    }

    public static TentacleDevice getDeviceForEntry(DeviceRecord entry) {
        return getDevice(entry.identifier);
    }

    public static void ensureTypeColumn(SQLiteDatabase db) {
        // LIMIT 0 returns no rows but still reports the table's columns, which is all the check
        // needs.
        Cursor columns = db.rawQuery("SELECT * FROM device LIMIT 0", null);
        boolean missing = columns.getColumnIndex("deviceType") < 0;
        columns.close();
        if (missing) {
            // Existing rows get 0, the value DeviceUtils.getDeviceType gives when nothing was
            // heard, until insertDevice writes a real type.
            db.execSQL("ALTER TABLE device ADD COLUMN deviceType INTEGER DEFAULT 0");
        }
    }

    /** Stores the record with its type. */
    @Override
    public byte[] insertDevice(DeviceRecord record) {
        // The type is written by a separate update on the row with this identifier after the
        // parent's insert; if no such row exists the update changes nothing.
        byte[] sharedSecret = super.insertDevice(record);
        SQLiteDatabase db = getWritableDatabase();
        ensureTypeColumn(db);
        ContentValues values = new ContentValues();
        values.put("deviceType", record.type);
        db.update("device", values, "identifier = ?", new String[]{record.identifier});
        db.close();
        return sharedSecret;
    }

    /** The paired devices, each with its type as last advertised, or as stored while not heard. */
    public ArrayList<DeviceRecord> getEntries() {
        ArrayList<DeviceRecord> entries = getAllDevices();
        HashMap<String, Integer> types = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        ensureTypeColumn(db);
        // Reads every row's identifier and stored type into a map once, so each entry below is
        // matched without another query.
        Cursor cursor = db.query("device", new String[]{"identifier", "deviceType"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            types.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        db.close();
        for (DeviceRecord entry : entries) {
            TentacleDevice device = getDeviceForEntry(entry);
            int type = device == null ? 0 : DeviceUtils.getDeviceType(device);
            // Example: a device advertising product id 2 gives 2 even if 1 is stored; one not
            // heard, or heard without an advertisement, takes the stored value, or 0 if there is
            // none. The live type is not written back; only insertDevice stores one.
            entry.type = type != 0 ? type : types.getOrDefault(entry.identifier, 0);
        }
        return entries;
    }

    public DeviceRecord getEntry(String identifier) {
        // A linear search over a freshly built list, so each call repeats the full query and the
        // scanner lookups; null when the identifier is not paired.
        for (DeviceRecord entry : getEntries()) {
            if (entry.identifier.equals(identifier)) {
                return entry;
            }
        }
        return null;
    }

    public ArrayList<TentacleDevice> getDevices(DeviceFilter filter) {
        ArrayList<TentacleDevice> devices = new ArrayList<>();
        for (DeviceRecord entry : getAllDevices()) {
            TentacleDevice device = getDeviceForEntry(entry);
            TentacleAdvertisement advertisement = device == null ? null : device.getAdvertisement();
            // ALL keeps every paired device with an advertisement. The mode filters also drop
            // devices silent longer than the unavailable threshold and those whose green flag does
            // not match. Example: with RED_MODE a heard device whose isGreenMode is true is
            // skipped.
            if (advertisement == null || filter != DeviceFilter.ALL && (DeviceUtils.isUnavailable(device)
                    || advertisement.isGreenMode() != (filter == DeviceFilter.GREEN_MODE))) {
                continue;
            }
            devices.add(device);
        }
        return devices;
    }

    public int getDeviceCount() {
        // Counts stored rows, whether heard or not.
        return getAllDevices().size();
    }

    public int getDeviceCountOfType(int type) {
        int count = 0;
        // Goes through getEntries, so the type compared is the live one while the device is heard.
        for (DeviceRecord entry : getEntries()) {
            if (entry.type == type) {
                count++;
            }
        }
        return count;
    }

    /** Forgets every paired device; returns how many were stored. */
    public int deleteAllDevices() {
        SQLiteDatabase db = getWritableDatabase();
        // The where clause "1" matches every row and makes delete return the number removed.
        int deleted = db.delete("device", "1", null);
        db.close();
        return deleted;
    }
}
