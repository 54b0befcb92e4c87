/*
 * Ignores its constructor arguments and the isSatisfied flag. The answer comes only from
 * PermissionUtils.hasAllPermissions.
 */
package checks;

import android.content.Context;

import core.PermissionUtils;

/** Whether the app may scan: Bluetooth (and, before Android 12, location) access granted. */
public class SetupCheck {
    public SetupCheck(Context context, Object extra, int flags, boolean strict) {
    }

    public boolean isSatisfied(boolean ignored) {
        return PermissionUtils.hasAllPermissions();
    }
}
