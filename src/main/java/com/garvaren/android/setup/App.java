package com.garvaren.android.setup;

import android.app.Application;
import android.content.Context;
import android.util.TypedValue;

/**
 * The application: holds the process-wide instance that screens, view models and views use for
 * the application context, and resolves theme colour attributes.
 */
public class App extends Application {

    public static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Resolves a theme attribute (such as android.R.attr.textColorSecondary or R.attr.colorWarning)
     * to a colour int in the theme of the given context.
     */
    public static int resolveThemeColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
