package androidx.viewpager2.adapter;

/** Merged holder (not ViewPager2): kind 18 holds the device list's USB banner card in g;
 * kind 14 is TentacleDatabase's schema delegate (table devices over the device store's table device). */
public class a_2 {
    public final int a;
    public final Object g;

    public a_2(int kind, Object value) {
        a = kind;
        g = value;
    }

    /** Kind 14: makes table devices readable on the opened store. */
    public void onOpen(android.database.sqlite.SQLiteDatabase db) {
        core.DeviceDatabase.ensureTypeColumn(db);
        db.execSQL("CREATE VIEW IF NOT EXISTS devices AS SELECT _id,identifier,deviceType,sharedSecret,name,deviceIcon,lastSeen FROM device");
    }
}
