/*
 * Subclasses fill in the abstract hooks. onCreate calls setContentLayout right after
 * super.onCreate, then calls loadAds, which does nothing here, only when shouldShowAds is true.
 * onCreateOptionsMenu routes through createOptionsMenu, which a subclass overrides to inflate its
 * own menu and whose default adds nothing. The Up item ends the screen.
 */
package com.mivorio.dev712412.app984435;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content layout, loads ads when allowed and supplies the common
 * title and options-menu handling. Its nested {@link AdGate} is a stand-in for the ad service's
 * gate and never allows an ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected boolean transitionsEnabled = false;
    protected boolean loadingAllowed = false;

    public abstract String[] getActivityClasses();
    protected abstract String getActivityType();
    protected abstract String getActivityTitle();
    protected abstract boolean shouldShowAds();
    protected abstract void setContentLayout();
    protected abstract void applyColors(int backgroundColor, int foregroundColor);

    public void loadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (shouldShowAds()) {
            loadAds();
        }
    }

    /** Sets the screen title and shows the Up button in the action bar. */
    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A theme without an action bar makes getSupportActionBar return null; the title is
            // still set.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, which returns to whatever lies below it on the back stack
        // instead of going to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delegates to getActivityClasses, so a subclass changes the list there.
     */
    protected String[] getDashboardActivityNames() {
        return getActivityClasses();
    }

    /** True while loading must wait for a step that comes first; no screen has one. */
    protected boolean shouldDeferLoading(Activity activity) {
        return false;
    }

    protected void startLoading() {
    }

    /** Stand-in for the ad service's gate: it never allows an ad. */
    public static class AdGate {
        public boolean isAllowed(Activity activity, String placement) {
            return false;
        }
    }
}
