/*
 * Two static helpers: one picks a display label from a context, the other answers the dashboard's
 * options-menu callbacks.
 */
package com.mivorio.dev712412.app984435;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Names a screen for share messages and handles the dashboard's own options-menu items.
 */
public final class LabelResolver {

    private LabelResolver() {
    }

    /**
     * Label for a share message about the calling screen: its title, or the app's name when the
     * context is not a screen. The index (-1 = none) does not change the label.
     */
    public static String getLabel(Context context, int index) {
        if (context instanceof Activity) {
            // The title as currently set on the activity, for example by setTitle.
            return ((Activity) context).getTitle().toString();
        }
        // The application label from the manifest, loaded through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Handles an item of dashboard_options_menu; returns false for an item it does not handle.
     * The menu has no items of its own, so none is handled here.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
