/*
 * Resets mutable static state between Robolectric tests by reflection, for the three key classes
 * and any classes passed in. Every non-final static field is cleared by kind: collections and maps
 * are emptied in place, Handlers replaced with a new main-looper one, booleans set false and other
 * objects set to null. Numeric primitives keep their value.
 */
package app.keys;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/** Test support: the BLE manager, pairing and sync state live in statics; each test starts them afresh. */
public final class FreshStatics {
    public static void reset(Class<?>... more) throws Exception {
        Class<?>[] own = {SyncBleManager.class, KeyHolder.class, LinkModeController.class};
        for (Class<?>[] classes : new Class<?>[][]{own, more}) {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    // Final fields are skipped, even when they hold a collection, because
                    // reflection cannot assign static finals.
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    // Collections are checked before the nulling branch, so a List field is
                    // emptied, not set to null.
                    if (v instanceof Collection) ((Collection<?>) v).clear();
                    else if (v instanceof Map) ((Map<?, ?>) v).clear();
                    else if (v instanceof Handler) f.set(null, new Handler(Looper.getMainLooper()));
                    else if (f.getType() == boolean.class) f.setBoolean(null, false);
                    else if (!f.getType().isPrimitive()) f.set(null, null);
                }
            }
        }
    }
}
