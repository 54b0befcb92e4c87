/*
 * Plain holder of these three values; FrameworkSQLiteOpenHelper reads only delegate from it.
 */
package com.garvaren.android.setup.data.db;

/**
 * How TentacleDatabase's store is opened (the role of Room's RoomOpenHelper): the schema version,
 * the configuration and the schema delegate.
 */
public class RoomOpenHelper {
    public int version;
    public DatabaseConfiguration configuration;
    public TentacleDatabaseDelegate delegate;
}
