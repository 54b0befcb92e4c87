/*
 * A single method: hand back an open SQLite database for TentacleDatabase to query.
 */
package com.garvaren.android.setup.data.db;

import android.database.sqlite.SQLiteDatabase;

/** Opens TentacleDatabase's store (the role of Room's SupportSQLiteOpenHelper). */
public interface SupportSQLiteOpenHelper {
    SQLiteDatabase getReadableDatabase();
}
