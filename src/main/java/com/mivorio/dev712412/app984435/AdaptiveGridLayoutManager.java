/*
 * Lays out RecyclerView items in a grid that chooses its column count again on each layout pass
 * and can fix item widths as views are added. onLayoutChildren settles the span count before the
 * superclass lays out, so addView sizes each child against the column width of that same pass.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid whose column count follows its width: once the width is known it uses the fewest columns
 * (at least minColumnCount) that are no wider than maxColumnWidth, as long as they stay at least
 * minColumnWidth wide. With stretch each item fills its column; without, an item fills its
 * column only while that keeps it within [minItemWidth, maxItemWidth]. Widths are pixels; 0 means
 * no bound.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final int minColumnWidth;
    private final int maxColumnWidth;
    private final int minColumnCount;
    private final float minItemWidth;
    private final float maxItemWidth;
    private final boolean stretch;

    public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnWidth, int minColumnCount,
            float minItemWidth, float maxItemWidth, boolean stretch) {
        // The superclass needs a span count before any width is known, so the clamped minimum
        // serves until the first layout with a real width.
        super(context, Math.max(1, minColumnCount));
        this.minColumnWidth = minColumnWidth;
        this.maxColumnWidth = maxColumnWidth;
        this.minColumnCount = Math.max(1, minColumnCount);
        this.minItemWidth = minItemWidth;
        this.maxItemWidth = maxItemWidth;
        this.stretch = stretch;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getContentWidth();
        // Before the first measure the width is 0 or less, so the current span count is kept and
        // the superclass lays out with it.
        if (width > 0) {
            int span = minColumnCount;
            if (maxColumnWidth > 0) {
                // Ceiling division gives the fewest columns no wider than maxColumnWidth, e.g.
                // width 1000 and max 300 give (1000 + 299) / 300 = 4 columns of 250.
                span = Math.max(span, (width + maxColumnWidth - 1) / maxColumnWidth);
            }
            // Drops columns while each would be narrower than minColumnWidth, never below
            // minColumnCount; e.g. width 1000, min 300 and span 4 give 250 < 300, so span becomes
            // 3 with 333 each.
            while (minColumnWidth > 0 && span > minColumnCount && width / span < minColumnWidth) {
                span--;
            }
            if (span != getSpanCount()) {
                setSpanCount(span);
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void addView(View child, int index) {
        if (!stretch) {
            // Uses the span count chosen by the latest onLayoutChildren, e.g. 1000 / 4 = 250
            // pixels per column.
            float columnWidth = getContentWidth() / (float) getSpanCount();
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // e.g. maxItemWidth 200 and a 250 column give width 200; a 150 column with
            // minItemWidth 180 gives 180; anything in between keeps MATCH_PARENT.
            if (maxItemWidth > 0 && columnWidth > maxItemWidth) {
                width = Math.round(maxItemWidth);
            } else if (columnWidth < minItemWidth) {
                width = Math.round(minItemWidth);
            }
            // Writes into the child's existing layout params, so the child must already carry
            // params when it is added.
            child.getLayoutParams().width = width;
        }
        super.addView(child, index);
    }

    private int getContentWidth() {
        // Padding is removed, so the column arithmetic works on the content area only.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }
}
