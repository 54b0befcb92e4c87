package B;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

/** Obfuscated NotificationCompat.Action (no icon). */
public class k_2 extends NotificationCompat.Action {
    public k_2(CharSequence title, PendingIntent intent) {
        super(0, title, intent);
    }
}
