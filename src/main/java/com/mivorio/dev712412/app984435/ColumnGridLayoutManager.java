/*
 * Grid layout manager that can raise the column count to suit the RecyclerView's measured width.
 * The requested count is stored in spanCount, while the count actually applied comes from
 * computeSpanCount and goes straight to GridLayoutManager's setter, so the request is not
 * overwritten. The count is recomputed when the manager is attached to a window; if the view has
 * no width yet, a one-shot global layout listener retries after layout. The view is held only
 * through a weak reference, which is cleared on detach.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself on its first callback, so each wait leads to one recompute; below API 16 the
     * older removal method is used.
     */
    protected final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutReadyListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly so the stored requested count stays the base
            // for later recomputes.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * A weak reference does not keep the view alive; it is empty until attach and again after
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries counts from spanCount up to spanCount + 8 and keeps the one whose item width (integer
     * division) is closest to the reference width divided by spanCount. It stops once the gap
     * starts to grow. Example: width 1080, reference 600, spanCount 2 gives a desired width of
     * 300; spans 2, 3 and 4 give 540, 360 and 270 (gaps 240, 60, 30), span 5 gives 216 (gap 84),
     * so 4 is returned. spanCount must be non-zero here.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;

        // A width of zero means the view has not been measured yet. The requested count is
        // returned for now and the listener reapplies the computed one after layout.
        if (recyclerView.getWidth() == 0) {
            // If the view hasn't been measured yet then wait until it is
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();

            int desiredWidth = ThemeUtils.getReferenceWidth(context) / spanCount;

            int bestSpan = spanCount;
            int bestDiff = Integer.MAX_VALUE;

            int lastDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; ++i) {
                int span = spanCount + i;

                int itemWidth = width / span;
                int diff = Math.abs(itemWidth - desiredWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpan = span;
                } else if (diff > lastDiff) {
                    // We are getting further away from the desired size so exit the loop
                    break;
                }
                lastDiff = diff;
            }
            return bestSpan;
        } else {
            int width = recyclerView.getWidth();

            return spanCount;
        }

    }
}
