/*
 * Pairs SQL text with a fixed-size array of string arguments, which TentacleDatabase.query hands
 * to rawQuery.
 */
package com.garvaren.android.setup.data.db;

/** A query of TentacleDatabase with its bound values (the role of Room's RoomSQLiteQuery). */
public class RoomSQLiteQuery {
    public final String sql;
    public final String[] args;

    private RoomSQLiteQuery(String sql, int argCount) {
        this.sql = sql;
        // Slots start as null; binding index 0, or an index above argCount, throws
        // ArrayIndexOutOfBoundsException.
        this.args = new String[argCount];
    }

    public static RoomSQLiteQuery acquire(String sql, int argCount) {
        return new RoomSQLiteQuery(sql, argCount);
    }

    /** Indexes count from 1, as in SQL. */
    public void bindNull(int index) {
        args[index - 1] = null;
    }

    public void bindString(int index, String value) {
        args[index - 1] = value;
    }
}
