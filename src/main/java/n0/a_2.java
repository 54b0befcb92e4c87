package n0;

import android.database.sqlite.SQLiteDatabase;

/** Obfuscated SupportSQLiteOpenHelper. */
public interface a_2 {
    SQLiteDatabase getReadableDatabase();
}
