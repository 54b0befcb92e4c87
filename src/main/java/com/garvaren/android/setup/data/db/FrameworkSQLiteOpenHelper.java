/*
 * Opens the store by taking the device store's writable database and running the schema delegate's
 * onOpen on it; only the callback is kept.
 */
package com.garvaren.android.setup.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import core.DeviceDatabase;

/**
 * TentacleDatabase's open helper (the role of Room's FrameworkSQLiteOpenHelper), over the app's one
 * device store (core.DeviceDatabase, GarvaRen.db).
 */
public class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {
    private final RoomOpenHelper callback;

    public FrameworkSQLiteOpenHelper(Context context, String name, RoomOpenHelper callback) {
        this.callback = callback;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Every call runs onOpen again, so each query first has the devices view in place.
        SQLiteDatabase db = DeviceDatabase.getInstance().getWritableDatabase();
        callback.delegate.onOpen(db);
        return db;
    }
}
