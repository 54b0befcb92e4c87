/*
 * Read-only content provider over the devices table. The URI matcher maps the collection path to
 * code 1 and "devices/<identifier>" to code 2, getType returns a dir or item MIME type for those
 * codes, and query runs a fixed SELECT through the shared TentacleDatabase's DeviceDao. Insert,
 * update and delete change nothing and return null or 0.
 */
package com.garvaren.android.setup.data.db.device;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.garvaren.android.setup.data.db.RoomSQLiteQuery;
import com.garvaren.android.setup.data.db.TentacleDatabase;

import logging.Logger;

import dao.DeviceDao;

public final class DeviceContentProvider extends ContentProvider {

    /**
     * Filled once in the static block. Unregistered URIs yield NO_MATCH, which leads to the
     * default branches below.
     */
    public static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(
                "com.belrilix.sync.setup.provider",
                "devices",
                1);
        // "*" matches one path segment of any text, so "devices/abc" gives code 2 but
        // "devices/a/b" matches nothing.
        URI_MATCHER.addURI(
                "com.belrilix.sync.setup.provider",
                "devices/*",
                2);
    }

    @NonNull
    @Override
    public final String getType(@NonNull final Uri uri) {
        return switch (URI_MATCHER.match(uri)) {
            case 1 ->
                    "vnd.android.cursor.dir/com.belrilix.sync.setup.provider.devices";
            case 2 ->
                    "vnd.android.cursor.item/com.belrilix.sync.setup.provider.devices";
            // getType throws for an unknown URI, whereas query returns null for the same URI.
            default -> throw new IllegalArgumentException("Unknown URI: " + uri);
        };
    }

    @Override
    public final int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(@NonNull final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @SuppressLint("Recycle")
    @Override
    public final Cursor query(@NonNull final Uri uri, final String[] projection,
                              final String selection, final String[] selectionArgs,
                              final String sortOrder) {
        Logger.debug(uri.toString());
        // The database is fetched on every call, before matching, even for URIs that end up
        // returning null.
        final TentacleDatabase database = TentacleDatabase.getInstance();
        return switch (URI_MATCHER.match(uri)) {
            case 1 -> {
                final DeviceDao deviceDao = database.deviceDao();
                // The second argument is the number of bind arguments: 0 for the full list and 1
                // for the single-row lookup.
                final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(
                        "SELECT _id,identifier,deviceType,sharedSecret,name,deviceIcon,lastSeen FROM devices ORDER BY name DESC",
                        0);
                // The cursor is returned open, and the caller must close it; that is why the
                // Recycle lint warning is suppressed on this method.
                yield deviceDao.database.query(statement, null);
            }
            case 2 -> {
                // The last path segment is the device identifier; for example, ".../devices/ABC"
                // yields "ABC".
                final String deviceId = uri.getLastPathSegment();
                final DeviceDao deviceDao = database.deviceDao();
                final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(
                        "SELECT _id,identifier,deviceType,sharedSecret,name,deviceIcon,lastSeen FROM devices WHERE identifier IS ? LIMIT 1",
                        1);
                // "IS ?" instead of "= ?" lets a null binding match rows with a null identifier;
                // LIMIT 1 returns at most one row.
                if (deviceId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, deviceId);
                }
                yield deviceDao.database.query(statement, null);
            }
            default -> null;
        };
    }

    @Override
    public final int update(@NonNull final Uri uri, final ContentValues values, final String selection,
                            final String[] selectionArgs) {
        return 0;
    }

}
