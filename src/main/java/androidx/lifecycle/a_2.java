package androidx.lifecycle;

import android.app.Application;

/** AndroidViewModel under its obfuscated name; s0() is getApplication(). */
public class a_2 extends AndroidViewModel {
    public a_2(Application application) {
        super(application);
    }

    public final Application s0() {
        return getApplication();
    }
}
