package sync;

import android.content.pm.ApplicationInfo;

import com.garvaren.android.setup.App;

public class SyncEViewModel {
    /** A debuggable build. */
    public static boolean isDebugMode() {
        return (App.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
