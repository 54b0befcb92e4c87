package j0;

import java.util.Map;
import java.util.Set;

/** Obfuscated Room InvalidationTracker: the tables a database observes. */
public class i_2 {
    public final String[] tables;

    public i_2(Object database, Map<String, String> shadowTables, Map<String, Set<String>> viewTables, String... tables) {
        this.tables = tables;
    }
}
