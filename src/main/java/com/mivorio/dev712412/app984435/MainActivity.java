/*
 * Answers DashboardActivity's layout, grid and decoration questions with fixed values and builds
 * the grid's adapter from the activity_000_classes string array. Each tile's title string is
 * looked up by a name derived from the class name, and a tap starts that class, resolved by name
 * inside this package.
 */
package com.mivorio.dev712412.app984435;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a dashboard whose grid shows one tile per player screen of
 * activity_000_classes, a placeholder image above the screen's title. A tap opens that screen.
 */
public class MainActivity extends DashboardActivity {

    /**
     * One static AdGate serves every instance; its isAllowed as shown returns false, so
     * shouldShowAds and hasContentAd are false as well.
     */
    private static final AdGate adGate = new AdGate();

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return shouldShowAds();
    }

    @Override
    protected int getLayoutType() {
        return 1;
    }

    @Override
    protected int getColumnCount() {
        return 2;
    }

    @Override
    protected int getMinColumnWidth() {
        return 0;
    }

    @Override
    protected int getMaxColumnWidth() {
        return 0;
    }

    @Override
    protected int getMinColumnCount() {
        return 1;
    }

    @Override
    protected float getMinItemWidth() {
        return 0f;
    }

    @Override
    protected float getMaxItemWidth() {
        return 0f;
    }

    @Override
    protected boolean isAdaptiveStretch() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSpacing() {
        return 8f;
    }

    @Override
    public String[] getActivityClasses() {
        // Entries must be simple class names in this package, since each is both joined to the
        // package name and used to build a string resource name.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dashboard);
    }

    /** The dashboard keeps its theme's colours. */
    @Override
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The adapter keeps the names array read here; its tiles change only when a new adapter is
        // made.
        return new ScreenAdapter(getActivityClasses());
    }

    /** One tile per screen class name; the title is the string AudioNNNNNN_activity_title. */
    final class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.Holder> {
        final String[] names;

        ScreenAdapter(String[] names) {
            this.names = names;
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView title;

            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.tile_title);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final String name = names[position];
            // Looked up on every bind; getIdentifier returns 0 when no string of that name exists.
            holder.title.setText(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
            // A new listener is set on every bind, so a recycled tile opens the screen it shows
            // now, not the one it was first bound to.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The target is this class's package plus the entry: an entry "AudioNNNNNN"
                    // becomes com.mivorio.dev712412.app984435.AudioNNNNNN, and setClassName with
                    // this activity as the context keeps it inside this app.
                    String packageName = MainActivity.class.getPackage().getName();
                    startActivity(new Intent().setClassName(MainActivity.this, packageName + "." + name));
                }
            });
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
