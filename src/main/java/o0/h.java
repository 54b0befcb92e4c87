package o0;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import core.DeviceDatabase;

/** Obfuscated FrameworkSQLiteOpenHelper, here over the app's one device store (core.DeviceDatabase, GarvaRen.db). */
public class h implements com.garvaren.android.setup.data.db.SupportSQLiteOpenHelper {
    private final E.d_2 callback;

    public h(Context context, String name, E.d_2 callback) {
        this.callback = callback;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = DeviceDatabase.getInstance().getWritableDatabase();
        callback.c_2.onOpen(db);
        return db;
    }
}
