/*
 * Keeps a RecyclerView from holding on to its adapter and item views after it leaves the window,
 * by swapping in a null adapter as soon as it is detached.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The null adapter releases the current one, and passing true removes and recycles the
		// views it had bound.
		swapAdapter(null, true);
	}
}
