/*
 * Groups the ad hooks the screens call (banner placement, session reset, dashboard start) as
 * static methods; each body is empty, so calling them changes no view and keeps no state, in any
 * order.
 */
package com.mivorio.dev712412.app984435;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and leaves the ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would place a banner in the container; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would start a new ad session when a screen is shown again. */
    public static void reset() {
    }

    /** Would count the dashboard's start for the ad session. */
    public static void onDashboardCreated() {
    }
}
