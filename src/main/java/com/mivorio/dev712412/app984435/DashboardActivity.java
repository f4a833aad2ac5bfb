/*
 * Base for dashboard screens. On creation it either hides the action bar title or finds this
 * screen's position in the list of dashboard activity names. It can also load a banner ad into the
 * content layout, and then reports the creation to AdManager. The menu gets a share action shown
 * in the bar, and other items go to LabelResolver before the default handling. Subclasses choose
 * the behaviour through the two abstract flags.
 */
package com.mivorio.dev712412.app984435;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Implements the functions common to all dashboard activities
 */
public abstract class DashboardActivity extends MivorioRecyclerActivity {

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean hasContentAd();

    /**
     * Position of this class in getDashboardActivityNames, or -1 when no name matches or the value
     * was never computed; it is computed only when the action bar is shown.
     */
    int dashboardIndex = -1;
    private ImageView bannerImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else {
            if (dashboardIndex == -1) {
                String[] activityNames = getDashboardActivityNames();
                String className = getClass().getName();
                String prefix = getPackageName() + ".";

                // Each listed name is prefixed with the package name before comparing, so an entry
                // matches only a class of that name directly in the app package.
                int index = -1;
                for (int i = 0; i < activityNames.length; ++i) {
                    if (className.equals(prefix + activityNames[i])) {
                        index = i;
                        break;
                    }
                }
                dashboardIndex = index;
            }
        }

        if (hasContentAd()) {
            // Only looked up when hasContentAd is true; the banner is loaded into this layout.
            LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, contentAdLayout);
        }

        // Called on every creation, whether or not a banner was loaded.
        AdManager.onDashboardCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        MenuItem shareMenuItem;
        // The share item is added in code after the inflated menu, in group 0 with order 0.
        shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerImage != null) {
            bannerImage.setImageDrawable(null);
            bannerImage.setBackgroundDrawable(null);
            bannerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share launches the intent built by ShareHelper. Any other item goes to LabelResolver
        // first and reaches the default handling only when LabelResolver returns false.
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = ShareHelper.createShareIntent(this);
                startActivity(shareIntent);
                return true;
            default:
                if (!LabelResolver.handleOptionsItem(this, item)) {
                    return super.onOptionsItemSelected(item);
                }
        }

        // Reached when LabelResolver handled the item.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
