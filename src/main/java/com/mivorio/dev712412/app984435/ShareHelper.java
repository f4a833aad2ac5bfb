/*
 * Builds an ACTION_SEND intent. It takes the app's label from the package manager and puts it both
 * as the subject and into the share_app_text message. The caller starts or wraps the intent.
 */
package com.mivorio.dev712412.app984435;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the dashboard's share intent: a plain-text message that names the app.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    public static Intent createShareIntent(Activity activity) {
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, appName));
        return intent;
    }
}
