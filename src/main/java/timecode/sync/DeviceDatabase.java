/*
 * Stores paired devices in one SQLite table, device, with a name, identifier, last-seen time, a
 * 16-byte shared secret and an icon number. insertDevice creates rows and generates the secret,
 * updateDevice and removeDevice change them, and findDevice and getAllDevices read them back as
 * DeviceRecord objects sorted by name descending. Both writers call ensureDeviceIconColumn first,
 * so a table without deviceIcon gains it before values go into it, and both readers tolerate that
 * column being absent. Each method opens its own handle through getWritableDatabase or
 * getReadableDatabase.
 */
package timecode.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.SecureRandom;
import java.util.ArrayList;

public class DeviceDatabase extends SQLiteOpenHelper {

    /**
     * The file name and schema version 1 are fixed here, and onCreate builds the table only when
     * the database file does not exist yet.
     */
    public DeviceDatabase(Context context) {
        super(context, "GarvaRen.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY, name TEXT, identifier TEXT, lastSeen INTEGER, sharedSecret BLOB, deviceIcon INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Only rows whose identifier matches are changed; if none matches, nothing is written and no
     * row is created, so the device must first be added with insertDevice. sharedSecret is left as
     * stored.
     */
    public void updateDevice(String identifier, long lastSeen, String name, int deviceIcon) {

        SQLiteDatabase db = getWritableDatabase();
        ensureDeviceIconColumn(db);
        ContentValues values = new ContentValues();

        values.put("lastSeen", lastSeen);
        values.put("deviceIcon", deviceIcon);
        values.put("name", name);

        db.update("device", values, "identifier= ?", new String[]{identifier});
        db.close();
    }

    /**
     * The secret comes from SecureRandom, is written with the row and is returned to the caller;
     * any sharedSecret already in the record is not used. Nothing checks for an existing
     * identifier, so inserting one twice gives two rows.
     */
    public byte[] insertDevice(DeviceRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        byte[] sharedSecret = new byte[16];
        new SecureRandom().nextBytes(sharedSecret);

        ensureDeviceIconColumn(db);

        ContentValues values = new ContentValues();
        values.put("name", record.name);
        values.put("identifier", record.identifier);
        values.put("lastSeen", record.lastSeen);
        values.put("sharedSecret", sharedSecret);
        values.put("deviceIcon", record.deviceIcon);
        db.insert("device", null, values);
        db.close();
        return sharedSecret;
    }

    /**
     * Reads the column list through a cursor over the whole table and adds deviceIcon as an int
     * column when the cursor does not report it.
     */
    private void ensureDeviceIconColumn(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM device",null);
        if (cursor.getColumnIndex("deviceIcon") < 0) {
            db.execSQL("ALTER TABLE device" +
                    " ADD COLUMN deviceIcon int;");
        }

        cursor.close();
    }

    /**
     * Returns true when at least one row with this identifier was deleted, false when none
     * matched.
     */
    public boolean removeDevice(String identifier) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        int deletes = writableDatabase.delete("device", "identifier=?", new String[]{identifier});
        return deletes > 0;
    }


    /**
     * Returns null when no row has this identifier; with several matches, the first in
     * name-descending order is returned. deviceIcon stays 0 when the column is absent.
     */
    public DeviceRecord findDevice(String identifier) {
        SQLiteDatabase db = getReadableDatabase();
        String sortOrder = getSortOrder();
        Cursor cursor = db.query("device", null, "identifier = ?", new String[]{identifier}, null, null, sortOrder);

        DeviceRecord record = null;
        if (cursor.moveToNext()) {

            cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            record = new DeviceRecord();
            record.name = cursor.getString(cursor.getColumnIndex("name"));
            record.identifier = cursor.getString(cursor.getColumnIndex("identifier"));
            record.lastSeen = cursor.getLong(cursor.getColumnIndex("lastSeen"));
            record.sharedSecret = cursor.getBlob(cursor.getColumnIndex("sharedSecret"));
            int deviceIconIndex = cursor.getColumnIndex("deviceIcon");
            if (deviceIconIndex != -1) {
                record.deviceIcon = cursor.getInt(deviceIconIndex);
            }

        }

        cursor.close();
        db.close();
        return record;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    public ArrayList<DeviceRecord> getAllDevices() {
        SQLiteDatabase db = getReadableDatabase();
        String sortOrder = getSortOrder();
        ArrayList<DeviceRecord> devices = new ArrayList<>();

        Cursor cursor = db.query("device", null, null, null, null, null, sortOrder);
        while (cursor.moveToNext()) {

            DeviceRecord record = new DeviceRecord();
            record.name = cursor.getString(cursor.getColumnIndex("name"));
            record.identifier = cursor.getString(cursor.getColumnIndex("identifier"));
            record.lastSeen = cursor.getLong(cursor.getColumnIndex("lastSeen"));
            record.sharedSecret = cursor.getBlob(cursor.getColumnIndex("sharedSecret"));
            int deviceIconIndex = cursor.getColumnIndex("deviceIcon");
            if (deviceIconIndex != -1) {
                record.deviceIcon = cursor.getInt(deviceIconIndex);
            }
            devices.add(record);
        }

        cursor.close();
        db.close();
        return devices;
    }

    private String getSortOrder() {
        return "name DESC";
    }

    /**
     * Holder for one row, with public fields filled directly by findDevice and getAllDevices; type
     * is neither read nor written by this class.
     */
    public static class DeviceRecord {

        public String name;
        public String identifier;
        public long lastSeen;
        public byte[] sharedSecret;
        public int deviceIcon;
        /** 1 Sync E, 2 Track E, 0 unknown (V2; stored by core.DeviceDatabase). */
        public int type;

        public DeviceRecord(long lastSeen, int deviceIcon) {
            this.lastSeen = lastSeen;
            this.deviceIcon = deviceIcon;
        }

        public DeviceRecord() {}
    }
}
