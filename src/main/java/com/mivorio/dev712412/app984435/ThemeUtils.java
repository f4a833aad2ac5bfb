/*
 * Resolves theme attributes against the context's theme. Callers usually pass a context from
 * getThemedContext so that a chosen style applies. Colours go through themeColor, which accepts
 * both plain colours and colour state lists and falls back when the attribute is unset. The two
 * width methods share REFERENCE_WIDTH_DP, so a grid can decide whether to adapt its column count
 * and what pixel width to scale from.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme, and the width the dashboard grid's column
 * count is designed for.
 */
public final class ThemeUtils {

    /** Colour of the player controls when the theme gives none. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /** Screen width, in dp, that a grid's base column count is designed for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ThemeUtils() {
    }

    /** Returns the resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points to another attribute is followed to the
        // final resource. When the attribute is absent, 0 is returned instead of a stale id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** Returns a context that uses the given style as its theme. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** Primary text colour of the context's theme. */
    public static int getTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** Secondary text colour of the context's theme, or fallback when the theme has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return themeColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** Colour value of a colour attribute of the context's theme (0 when unset). */
    public static int resolveColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    /** A grid adapts its column count only on screens wider than the reference width. */
    public static boolean useAdaptiveColumns(Context context) {
        // For example, screenWidthDp 411 gives true and exactly 360 gives false, because the
        // comparison is strict.
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        // For example, at density 3.0 this is round(360 * 3.0) = 1080 pixels.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Reads a colour or colour state list attribute (its default colour), following references. */
    private static int themeColor(Context context, int attr, int fallback) {
        // Resolved against the context's own theme, so the same attribute can give different
        // colours in contexts of different styles.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = a.getColorStateList(0);
            // getColorStateList also wraps a plain colour value, so both kinds of attribute work.
            // For a state list, only the colour of the default state is used.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            // Recycled in finally, so the TypedArray is given back even if reading throws.
            a.recycle();
        }
    }
}
