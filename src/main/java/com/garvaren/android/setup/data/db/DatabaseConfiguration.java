/*
 * Carries the context that TentacleDatabase.getInstance() sets before creating its open helper.
 */
package com.garvaren.android.setup.data.db;

import android.content.Context;

/** What TentacleDatabase is opened with (the role of Room's DatabaseConfiguration): the context. */
public class DatabaseConfiguration {
    public Context context;
}
