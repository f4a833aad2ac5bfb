/*
 * Robolectric tests of MainActivity's dashboard: its tiles from activity_000_classes, the share
 * action, the column count at two screen widths, and the grid helpers and tile layout checked in
 * pixels. start runs the activity through setup and then one second of virtual time. layOut builds
 * a bare RecyclerView of fixed-height cells at an exact width, so a layout manager's spans and a
 * decoration's offsets can be measured directly.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static MainActivity start(ActivityController<MainActivity> c) {
        c.setup();
        // One second of virtual time lets delayed work posted during setup finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c.get();
    }

    @Test
    public void listsEveryScreenWithItsTitleAndOpensItOnTap() {
        // Closing the controller at the end of the try block ends the activity.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity a = start(c);
            String[] names = a.getResources().getStringArray(R.array.activity_000_classes);
            RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
            assertTrue(recycler instanceof DetachingRecyclerView);
            assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
            assertTrue(recycler.getItemDecorationAt(0) instanceof GridSpacingItemDecoration);
            assertEquals(names.length, recycler.getAdapter().getItemCount());
            for (int i = 0; i < names.length; i++) {
                // Scrolling and idling make the holder for position i exist, since
                // findViewHolderForAdapterPosition returns null for positions that are not laid
                // out.
                recycler.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                View tile = recycler.findViewHolderForAdapterPosition(i).itemView;
                // The title string is named after the class plus "_activity_title". getIdentifier
                // returns 0 when no such string exists, and the failure message then names the
                // class.
                int titleId = a.getResources().getIdentifier(names[i] + "_activity_title", "string", a.getPackageName());
                assertNotEquals(names[i], 0, titleId);
                assertEquals(a.getString(titleId), ((TextView) tile.findViewById(R.id.tile_title)).getText().toString());
                tile.performClick();
                // Tapping a tile starts the activity whose name is the package plus the class.
                assertEquals(a.getPackageName() + "." + names[i],
                        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void shareSendsATextNamingTheApp() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity a = start(c);
            // clickMenuItem returns true only if the menu item was handled.
            assertTrue(shadowOf(a).clickMenuItem(R.id.share));
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_name)));
        }
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-xxhdpi")
    public void wideScreenGetsMoreColumnsOfTheReferenceWidth() {
        // 2160 px wide, reference 1080 px for 2 columns: 4 columns of 540 px come closest
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)) {
            RecyclerView recycler = (RecyclerView) start(c).findViewById(R.id.recycler);
            assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void phoneKeepsTheBaseColumnCount() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)) {
            RecyclerView recycler = (RecyclerView) start(c).findViewById(R.id.recycler);
            assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        }
    }

    /** A grid of plain 50 px high cells laid out at the given width. */
    private static RecyclerView layOut(RecyclerView.LayoutManager manager, RecyclerView.ItemDecoration decoration,
            int items, int width) {
        final Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(manager);
        if (decoration != null) {
            recycler.addItemDecoration(decoration);
        }
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(context);
                // MATCH_PARENT width makes each cell take its span's width less the decoration's
                // offsets.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items;
            }
        });
        // An exact height of 2000 px leaves room for every row of the test grids to be laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 2000);
        return recycler;
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void gridSpacingGivesEqualGapsAndEqualCells() {
        Context context = RuntimeEnvironment.getApplication();
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        RecyclerView recycler = layOut(manager, new GridSpacingItemDecoration(context, 12f), 6, 312);
        // Worked example: 312 px over 3 spans gives 104 per span. Four gaps of 12 leave 264, or 88
        // per cell, so each cell gives up 16 px, split 12/4, 8/8 and 4/12 across the columns. The
        // gap between columns 0 and 1 is then 4 plus 8, which is 12.
        int[][] expected = { {12, 4}, {8, 8}, {4, 12} };
        for (int i = 0; i < 6; i++) {
            View cell = recycler.getChildAt(i);
            assertEquals(expected[i % 3][0], manager.getLeftDecorationWidth(cell));
            assertEquals(expected[i % 3][1], manager.getRightDecorationWidth(cell));
            // Only the first row gets a top offset, while every row gets a bottom offset of 12.
            assertEquals(i < 3 ? 12 : 0, manager.getTopDecorationHeight(cell));
            assertEquals(12, manager.getBottomDecorationHeight(cell));
            assertEquals(88, cell.getWidth());
        }
        // the gaps between cells and at both edges are one spacing wide
        assertEquals(12, recycler.getChildAt(0).getLeft());
        assertEquals(12, recycler.getChildAt(1).getLeft() - recycler.getChildAt(0).getRight());
        assertEquals(12, 312 - recycler.getChildAt(2).getRight());
    }

    @Test
    public void adaptiveGridFitsColumnsAndItemsToTheirBounds() {
        Context context = RuntimeEnvironment.getApplication();
        // columns at most 300 wide, at least 2: 4 columns of 250; items fill them
        AdaptiveGridLayoutManager stretched = new AdaptiveGridLayoutManager(context, 0, 300, 2, 0f, 0f, true);
        RecyclerView recycler = layOut(stretched, null, 8, 1000);
        assertEquals(4, stretched.getSpanCount());
        assertEquals(250, recycler.getChildAt(0).getWidth());

        // the minimum column width wins over the maximum: 3 columns of 333; items kept at 150
        AdaptiveGridLayoutManager bounded = new AdaptiveGridLayoutManager(context, 300, 200, 1, 0f, 150f, false);
        recycler = layOut(bounded, null, 8, 1000);
        assertEquals(3, bounded.getSpanCount());
        assertEquals(150, recycler.getChildAt(0).getWidth());
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void tileImageTakesThePlaceholdersAspectRatio() {
        // The app theme is wrapped around the context so theme attributes resolve when the tile is
        // inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View tile = LayoutInflater.from(context).inflate(R.layout.dashboard_tile, null);
        // The height is left unspecified so the image sets its own height from its width.
        tile.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View image = tile.findViewById(R.id.tile_image);
        assertEquals(320, image.getMeasuredWidth());
        // 180 is 320 × 9/16.
        assertEquals(180, image.getMeasuredHeight());
    }
}
