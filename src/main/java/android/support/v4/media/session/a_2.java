package android.support.v4.media.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

/** Merged static helpers (not media session): F colour state list, V receiver registration, A dp to px, E theme colour, R a
 * text that shrinks to fit its view. */
public class a_2 {
    public static ColorStateList F(Context context, int id) {
        return AppCompatResources.getColorStateList(context, id);
    }

    /** For system broadcasts (USB attach/detach), so exported. */
    public static void V(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public static int A(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int E(Context context, int attr) {
        return com.garvaren.android.setup.App.resolveThemeColor(context, attr);
    }

    /** The text shrinks to fit its view (again after a configuration change). */
    public static void R(TextView text) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(text, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
