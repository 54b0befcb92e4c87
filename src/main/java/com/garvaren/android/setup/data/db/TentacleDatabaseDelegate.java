/*
 * Each time the store is opened, runs DeviceDatabase.ensureTypeColumn and then creates the devices
 * view.
 */
package com.garvaren.android.setup.data.db;

import android.database.sqlite.SQLiteDatabase;

import core.DeviceDatabase;

/**
 * TentacleDatabase's schema delegate (the role of Room's open helper delegate): table devices is a
 * view over the device store's table device.
 */
public class TentacleDatabaseDelegate {

    /** Makes table devices readable on the opened store. */
    public void onOpen(SQLiteDatabase db) {
        DeviceDatabase.ensureTypeColumn(db);
        // IF NOT EXISTS lets this statement repeat on every open without failing.
        db.execSQL("CREATE VIEW IF NOT EXISTS devices AS SELECT _id,identifier,deviceType,sharedSecret,name,deviceIcon,lastSeen FROM device");
    }
}
