/*
 * Gives each grid cell offsets from its span index and its row, so that columns share the
 * horizontal gaps and only the first row gets a top gap. The spacing is converted from dp to
 * pixels once, in the constructor.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps of the given spacing (dp) around and between the cells of a grid: every column gets
 * the same share of the horizontal gaps, so all cells keep the same width.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingItemDecoration(Context context, float spacing) {
        // dp to px: 8 dp at density 2.0 gives 16 px.
        this.spacing = Math.round(spacing * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = manager.getSpanCount();
        int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        int position = parent.getChildAdapterPosition(view);

        // Column c of n gets spacing*(n-c)/n on its left and spacing*(c+1)/n on its right, so the
        // gap between two columns and the gaps at both edges are all one spacing wide.
        outRect.left = spacing - column * spacing / spanCount;
        // Column c's right and column c+1's left use the same truncated product, so they always
        // add up to exactly spacing: with 16 px and 3 columns, the rights are 5, 10, 16 and the
        // lefts 16, 11, 6.
        outRect.right = (column + 1) * spacing / spanCount;
        // Rows are separated by each cell's bottom offset alone; only span group 0 adds a top gap,
        // so gaps between rows are not doubled.
        outRect.top = manager.getSpanSizeLookup().getSpanGroupIndex(position, spanCount) == 0 ? spacing : 0;
        outRect.bottom = spacing;
    }
}
