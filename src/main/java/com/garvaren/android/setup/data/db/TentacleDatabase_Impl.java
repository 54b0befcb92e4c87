/*
 * Room database implementation. It opens a SQLite file at schema version 3 through a
 * RoomOpenHelper delegate, tracks invalidations on the single devices table, and lazily creates
 * one shared DeviceDao. It declares no type converters, auto-migration specs or auto-migrations.
 */
package com.garvaren.android.setup.data.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.DeviceDao;

public final class TentacleDatabase_Impl extends TentacleDatabase {
  /**
   * volatile so that the unlocked first read in deviceDao sees a fully constructed instance
   * published by another thread.
   */
  public volatile DeviceDao deviceDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final TentacleDatabaseDelegate _callback = new TentacleDatabaseDelegate();
    final RoomOpenHelper _helperConfig = new RoomOpenHelper();
    // The open helper compares this number with the version stored in the file, so a schema change
    // has to raise it.
    _helperConfig.version = 3;
    _helperConfig.configuration = config;
    _helperConfig.delegate = _callback;
    final Context context = config.context;
    return new FrameworkSQLiteOpenHelper(context,"GarvaRen.db",_helperConfig);
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only "devices" is tracked, so observers of any other table name are never invalidated.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "devices");
  }

  @Override
  public final DeviceDao deviceDao() {
    // Double-checked locking: a fast path without the lock, then a second check under the lock, so
    // concurrent first callers still create only one DeviceDao.
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if (deviceDao == null) {
          deviceDao = new DeviceDao(this);
        }
        return deviceDao;
      }
    }
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final Set _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final List getAutoMigrations(final LinkedHashMap autoMigrationSpecs) {
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }
}
