/*
 * Keeps only the observed table names; the constructor accepts the other arguments and drops them.
 */
package com.garvaren.android.setup.data.db;

import java.util.Map;
import java.util.Set;

/** The tables TentacleDatabase observes (the role of Room's InvalidationTracker). */
public class InvalidationTracker {
    public final String[] tables;

    public InvalidationTracker(Object database, Map<String, String> shadowTables, Map<String, Set<String>> viewTables, String... tables) {
        this.tables = tables;
    }
}
