/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions. The constructor reads fit
 * flags, an ancestor view id and two ratios from styled attributes once. onMeasure optionally
 * shrinks the space the parent offers to a fraction of that ancestor's size, then scales the
 * drawable's intrinsic size to fill the width, the height or both, and passes EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no fit flag, or a non-positive intrinsic dimension on the
 * side being fitted, the incoming specs pass through unchanged.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The fit attribute is read as a bit mask: 1 sets fitWidth, 2 sets fitHeight and 3 sets
        // both. A missing ratio defaults to 1.0, and a missing view id defaults to -1, which
        // switches the ancestor lookup off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // attribute indices: 0 = fit flags, 1 = parent height ratio, 2 = parent view id, 3 = parent width ratio
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        // The TypedArray goes back to the pool here, so every attribute must be read before this
        // call.
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // These are content sizes with padding removed; padding is added back when the exact specs
        // are built below, so the drawable is scaled against the content area only.
        double availableWidth =  MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        double availableHeight =   MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

        // The ancestor cap applies only when an id is set and at least one ratio differs from 1.0;
        // with both ratios at 1.0 the ancestor is never looked up.
        if( parentViewId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
            ViewParent p = getParent();
            View ancestor;
        	// Walks up the parent chain until a view with the configured id is found or the parent
        	// is no longer a View; the first match ends the walk, even when its layout params are
        	// null.
        	while( p instanceof View && ((ancestor = (View) p) != null) ) {
	            if( ancestor.getId() == parentViewId ) {
	                ViewGroup.LayoutParams ancestorLayoutParams = ancestor.getLayoutParams();
	                if( ancestorLayoutParams != null ) {
	                    // A fixed positive layout width is preferred; MATCH_PARENT and
	                    // WRAP_CONTENT are negative, so the ancestor's last measured width is used
	                    // instead. For example, width 1000, widthRatio 0.5 and 20 px of padding on
	                    // each side give newWidth 460.
	                    double w = (ancestorLayoutParams.width > 0 ? ancestorLayoutParams.width : (double) ancestor.getMeasuredWidth());
	                    double newWidth = w * widthRatio - (getPaddingLeft() + getPaddingRight());
	
	                    double h = (ancestorLayoutParams.height > 0 ? (double) ancestorLayoutParams.height : (double)ancestor.getMeasuredHeight());
	                    double newHeight = h * heightRatio - (getPaddingTop() + getPaddingBottom());
	
	                    // The ancestor can only shrink the available size, never enlarge it, and a
	                    // non-positive result is ignored.
	                    if (newWidth > 0 && availableWidth > newWidth ) {
	                        availableWidth = newWidth;
	                    }
	                    if (newHeight > 0 && availableHeight > newHeight ) {
	                        availableHeight = newHeight;
	                    }
	                }
	                break;
	            }
	            p = ancestor.getParent();
        	}
        }
        
        
        Drawable d = getDrawable();
        if(d != null) {
            if(fitWidth && fitHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the drawable fit inside both bounds. For example,
                    // 400x300 available with a 200x100 intrinsic size gives scales 2 and 3; 2 is
                    // chosen, producing 400x200 plus padding. Adding 0.5 before the int cast
                    // rounds to the nearest pixel.
                    double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio * intrinsicWidth + 0.5) + getPaddingLeft() + getPaddingRight(),
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(ratio * intrinsicHeight + 0.5) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fitWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if(intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec is kept as given, and the height follows the available
                    // (possibly ancestor-capped) width. For example, 300 available with a 600x400
                    // intrinsic size gives a height of 200 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + getPaddingTop() + getPaddingBottom(),
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fitHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // This mirrors the fitWidth case: the height spec is kept, and the width is
                    // derived from the available height times the intrinsic aspect ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + getPaddingLeft() + getPaddingRight(),
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is nothing to scale, so default ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
