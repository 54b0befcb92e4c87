/*
 * Keeps one database object per App instance, wired to the open helper returned by the subclass's
 * createOpenHelper, and runs raw queries through it. Each query asks the helper for the database
 * again, so the helper's open step runs before every query.
 */
package com.garvaren.android.setup.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.garvaren.android.setup.App;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.DeviceDao;

/** Room-shaped view of the paired-device store (core.DeviceDatabase, file GarvaRen.db): table devices. */
public abstract class TentacleDatabase {
    private static TentacleDatabase instance;
    private App app;
    private SupportSQLiteOpenHelper openHelper;

    /** One per application, opened on the application's device store. */
    public static synchronized TentacleDatabase getInstance() {
        // A new App instance replaces the cached object, so a database built for an earlier
        // Application is never returned; synchronized keeps two threads from building two.
        if (instance == null || instance.app != App.getInstance()) {
            TentacleDatabase database = new TentacleDatabase_Impl();
            DatabaseConfiguration config = new DatabaseConfiguration();
            config.context = App.getInstance();
            database.app = App.getInstance();
            database.openHelper = database.createOpenHelper(config);
            instance = database;
        }
        return instance;
    }

    public abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

    public abstract InvalidationTracker createInvalidationTracker();

    public abstract DeviceDao deviceDao();

    public abstract Map<Class<?>, List<Class<?>>> getRequiredTypeConverters();

    public abstract Set getRequiredAutoMigrationSpecs();

    public abstract List getAutoMigrations(LinkedHashMap autoMigrationSpecs);

    /** Runs the query with its bound values. */
    public Cursor query(RoomSQLiteQuery query, CancellationSignal signal) {
        // The SQL and its arguments go to rawQuery unchanged; the signal can cancel the query
        // while it runs.
        return openHelper.getReadableDatabase().rawQuery(query.sql, query.args, signal);
    }
}
