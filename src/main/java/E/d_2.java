package E;

import com.garvaren.android.setup.data.db.DatabaseConfiguration;

/** Obfuscated RoomOpenHelper: a = schema version, b = configuration, c_2 = the schema delegate. */
public class d_2 {
    public int a;
    public DatabaseConfiguration b;
    public com.garvaren.android.setup.data.db.TentacleDatabaseDelegate c_2;

    public d_2(int kind) {
    }
}
