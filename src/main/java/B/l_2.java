package B;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/** Obfuscated NotificationCompat.Builder: e = title, o = notification (icon), g = content intent, j = group, b = actions, a() = build. */
public class l_2 extends NotificationCompat.Builder {
    public CharSequence e;
    public final Notification o = new Notification();
    public PendingIntent g;
    public String j;
    public final ArrayList<NotificationCompat.Action> b = new ArrayList<>();

    public l_2(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence b(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    public Notification a() {
        setContentTitle(e).setSmallIcon(o.icon).setContentIntent(g).setGroup(j);
        for (NotificationCompat.Action action : b) {
            addAction(action);
        }
        return build();
    }
}
