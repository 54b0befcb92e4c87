package l;

import android.content.Context;
import android.util.AttributeSet;

/** androidx.appcompat.widget.AppCompatImageButton under its obfuscated package. */
public class AppCompatImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
