package j0;

/** Obfuscated RoomSQLiteQuery: i = acquire(sql, argCount), b = bindNull(index), c = bindString(value, index). */
public class l_2 {
    public final String sql;
    public final String[] args;

    private l_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new String[argCount];
    }

    public static l_2 i(String sql, int argCount) {
        return new l_2(sql, argCount);
    }

    public void b(int index) {
        args[index - 1] = null;
    }

    public void c(String value, int index) {
        args[index - 1] = value;
    }
}
