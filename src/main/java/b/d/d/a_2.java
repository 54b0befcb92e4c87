package b.d.d;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * ContextCompat under the short name the V1 screens call it by: a = getColor, c = getDrawable.
 */
public class a_2 extends ContextCompat {

    public static int a(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static Drawable c(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }
}
