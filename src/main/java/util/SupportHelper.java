/*
 * Opens an e-mail draft to the support address from resources. The subject is prefilled with the
 * app name and version, the text with the phone's maker, model and Android release. Only mail apps
 * can take the mailto: SENDTO intent; with none installed the call only logs a warning.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.belrilix.sync.setup.R;

import logging.Logger;

/**
 * Contact with the maker's support: an e-mail to the support address, its subject naming the app
 * and its version, its text the phone and Android version (what support asks for first).
 */
public class SupportHelper {

    public void contactSupport(Context context) {
        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + AppInfo.getAppVersion());
        // The two leading newlines leave room above the device line, so the text ends with a line
        // such as "maker model, Android 14 (API 34)".
        intent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n%s %s, Android %s (API %d)",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("contactSupport: no e-mail app");
        }
    }
}
