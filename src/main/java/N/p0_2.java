package N;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Obfuscated ServiceCompat helper: o = startForeground(1, n) with the manifest's service type (Q+). */
public class p0_2 {
    public static void o(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
