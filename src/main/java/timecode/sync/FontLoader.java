/*
 * Replaces the platform default Typeface with a font loaded from the app assets, by writing
 * Typeface's static field through reflection.
 */
package timecode.sync;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontLoader {

	public static void loadDefaultFont(Context context) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Biko_Regular.otf");
		setTypefaceField("DEFAULT", typeface);
	}

	/**
	 * If the field is missing or cannot be written, the stack trace is printed and the previous
	 * typeface stays.
	 */
	protected static void setTypefaceField(String alias, Typeface newTypeface) {
		try {
			final Field field = Typeface.class.getDeclaredField(alias);
			field.setAccessible(true);
			field.set(null, newTypeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
