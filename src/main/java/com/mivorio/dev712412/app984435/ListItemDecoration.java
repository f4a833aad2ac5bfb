/*
 * Reads the theme's listDivider drawable once, reserves its height under every item in
 * getItemOffsets and paints it into that space in onDraw.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below each item, across the item's width.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public ListItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only bottom space is reserved, and the divider's intrinsic height sets how much.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding translationY keeps the divider attached to its item while the item is
            // animated.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            // A single drawable serves all items: its bounds are reset for each child before it
            // draws.
            divider.setBounds(child.getLeft(), top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
