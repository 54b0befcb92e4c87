package j0;

import android.content.Context;

/** Obfuscated Room DatabaseConfiguration: a = the context. */
public class b_2 {
    public Context a;
}
