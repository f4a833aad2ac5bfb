/*
 * Writes analytics events to the debug log as category, action and label joined by " / "; a null
 * part is printed as the text null.
 */
package com.mivorio.dev712412.app984435;

import android.util.Log;

/**
 * Stand-in for the analytics service: events are only written to the log, nothing is sent.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
