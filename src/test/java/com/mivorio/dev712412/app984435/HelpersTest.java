/*
 * Checks the small helpers the player screens use, under Robolectric so themes, resources and a
 * real activity are available. Each test is independent and calls the helpers statically.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Traces the formatter's cut-over. 59_999 ms truncates to "0:59", and 3_600_000 ms is the
     * first value given an hours field. Negative input, down to Integer.MIN_VALUE, comes out as
     * "0:00".
     */
    @Test
    public void timeFormatterShowsMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:01:02", TimeFormatter.format(36_062_000));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(Integer.MIN_VALUE));
    }

    /**
     * The colours are read from a ContextThemeWrapper over the app theme. The toolbar colours come
     * from the overlay that the toolbar_theme attribute names, wrapped through getThemedContext.
     */
    @Test
    public void themeUtilsReadsTheToolbarThemesColours() {
        Context app = RuntimeEnvironment.getApplication();
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(context, R.attr.colorPrimary));
        int overlay = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
        Context toolbar = ThemeUtils.getThemedContext(context, overlay);
        assertEquals(0xFFFFFFFF, ThemeUtils.getTextColor(toolbar));
        assertEquals(0xB3FFFFFF, ThemeUtils.getSecondaryColor(toolbar, 0));
        // a theme without the attribute gives 0, and the players keep their default colours
        assertEquals(0, ThemeUtils.resolveResourceId(
                new ContextThemeWrapper(app, android.R.style.Theme_Material), R.attr.toolbar_theme));
    }

    /**
     * Passes the same -1 both times. Only the context changes: an activity with a title set, then
     * the bare application.
     */
    @Test
    public void labelIsTheScreenTitleElseTheAppName() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            c.get().setTitle("Some screen");
            assertEquals("Some screen", LabelResolver.getLabel(c.get(), -1));
        }
        assertEquals("Mivorio Audio", LabelResolver.getLabel(RuntimeEnvironment.getApplication(), -1));
    }

    /**
     * Two back-to-back calls must differ. This guards against reusing a request code between
     * consecutive requests.
     */
    @Test
    public void requestCodesDoNotRepeat() {
        assertNotEquals(IdGenerator.next(), IdGenerator.next());
    }
}
