/*
 * Keeps the database handle that queries on the devices table run against, and adds no behaviour
 * of its own.
 */
package dao;

import com.garvaren.android.setup.data.db.TentacleDatabase;

/** DAO of table devices; its queries run on database (see DeviceContentProvider). */
public class DeviceDao {
    public final TentacleDatabase database;

    public DeviceDao(TentacleDatabase database) {
        this.database = database;
    }
}
