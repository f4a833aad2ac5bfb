/*
 * Base activity that builds its RecyclerView from settings supplied by subclasses. onCreate looks
 * up the view with id recycler, picks a layout manager from getLayoutType, adds the matching item
 * decoration, installs the subclass adapter, and starts loading unless loading is deferred. It
 * also holds back shared-element return transitions until the list is about to draw.
 */
package com.mivorio.dev712412.app984435;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {
	protected RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	
	private RecyclerView.Adapter<?> adapter;
	
	protected abstract int getLayoutType();
	protected abstract int getColumnCount();
	protected abstract int getMinColumnWidth();
	protected abstract int getMaxColumnWidth();
	protected abstract int getMinColumnCount();
	protected abstract float getMinItemWidth();
	protected abstract float getMaxItemWidth();
	protected abstract boolean isAdaptiveStretch();
	
	protected abstract int getDecorationType();
	protected abstract float getDecorationSpacing();
	
	/**
	 * Type 1 adds grid spacing, type 2 adds list item decoration, and any other value adds
	 * nothing. Only the grid layouts use this method; the list layout handles type 2 with a
	 * divider of its own.
	 */
	private static void applyDecoration(RecyclerView recyclerView, int decorationType, float decorationSpacing) {
		if(decorationType == 1) {
			recyclerView.addItemDecoration(new GridSpacingItemDecoration(recyclerView.getContext(),decorationSpacing));
		} else if( decorationType == 2 ){
			recyclerView.addItemDecoration(new ListItemDecoration(recyclerView.getContext()));
		}
	}
	
	protected abstract RecyclerView.Adapter<?> createAdapter();
	
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // When returning from another activity, the enter transition is held until the list's next
        // pre-draw, so the transition runs against laid-out items. The listener removes itself, so
        // the transition resumes only once.
        if (transitionsEnabled) {
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public final boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    supportStartPostponedEnterTransition();
                    return true;
                }

            });
        }
    }

    @Override
    public void onBackPressed() {
    	if (this.recyclerView != null) {
    		// Any fling is halted so the list is still while the activity finishes.
    		this.recyclerView.stopScroll();
    	}
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        recyclerView = findViewById( R.id.recycler );
        // This tells RecyclerView that adapter changes never alter its own size, which lets it
        // skip a full relayout on item updates.
        recyclerView.setHasFixedSize(true);

		// layout types: 1 = column grid, 2 = adaptive grid, 0 = list
		if( getLayoutType() == 1 ) {
			ColumnGridLayoutManager columnGridLayoutManager = new ColumnGridLayoutManager(this, 
				getColumnCount());
			layoutManager = columnGridLayoutManager;
			recyclerView.setLayoutManager(layoutManager);
			applyDecoration(recyclerView,getDecorationType(),getDecorationSpacing());
		}
		else if( getLayoutType() == 2 ) {
			AdaptiveGridLayoutManager adaptiveGridLayoutManager =
				new AdaptiveGridLayoutManager(this, getMinColumnWidth(), getMaxColumnWidth(), getMinColumnCount(),
					getMinItemWidth(), getMaxItemWidth(), isAdaptiveStretch());
			layoutManager = adaptiveGridLayoutManager;
			recyclerView.setLayoutManager(layoutManager);
			applyDecoration(recyclerView,getDecorationType(),getDecorationSpacing());
		}
		else if( getLayoutType() == 0 ) {
			// The list layout uses LinearLayoutManager's default orientation; only decoration type
			// 2 adds a divider, which follows that orientation.
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
			LinearLayoutManager listManager = (LinearLayoutManager)layoutManager;
			if( getDecorationType() == 2 ){
				recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
					listManager.getOrientation()));
			}
		}

        // The adapter is attached after the layout manager and decorations are in place.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

    	// Loading starts right away unless shouldDeferLoading asks to wait and loadingAllowed is
    	// still false.
    	if( !shouldDeferLoading( this ) || loadingAllowed ) {
            startLoading();
    	}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
    	
}
