package com.mivorio.dev712412.app984435;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: starts the app's launcher activity under Robolectric and shows what it displays.
 * Its name does not end in "Test", so a plain "mvn test" skips it. Run it with
 *
 *   mvn -q test -Dtest=AppLauncher
 *
 * Options (-D on the same command line): launch.activity=fully.qualified.Activity (default: the
 * manifest's MAIN/LAUNCHER activity), launch.qualifiers=Robolectric qualifiers (default
 * w411dp-h891dp-xxhdpi), launch.menu=id name of an options-menu item to choose after start
 * (e.g. share), launch.png=where to write the screenshot (default target/launch/screen.png).
 * Prints the visible TextViews (and the action bar's menu items) of the window, then the dialog on
 * top if any, and writes PNG screenshots of both (GraphicsMode NATIVE draws real pixels). An
 * activity the menu item starts (e.g. the share intent) is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers", "w411dp-h891dp-xxhdpi"));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest; pass -Dlaunch.activity=...");
            }
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity activity = controller.get();
        String menu = System.getProperty("launch.menu", "");
        if (!menu.isEmpty()) {
            int id = activity.getResources().getIdentifier(menu, "id", activity.getPackageName());
            System.out.println("choosing menu item " + menu + ": " + shadowOf(activity).clickMenuItem(id));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started + " " + started.getExtras());
            }
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + decor.getWidth() + "x" + decor.getHeight() + " px) ===");
        dump(decor, "");
        File png = new File(System.getProperty("launch.png", "target/launch/screen.png"));
        screenshot(decor, png);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("=== dialog on top (" + dialogDecor.getWidth() + "x" + dialogDecor.getHeight() + " px) ===");
            dump(dialogDecor, "");
            screenshot(dialogDecor, new File(png.getPath().replaceFirst("(\\.png)?$", "-dialog.png")));
        }
    }

    /** Draws the view (a window's decor view) into a bitmap and writes it as PNG. */
    static void screenshot(View view, File png) throws Exception {
        png.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Prints every visible TextView (buttons, menu items, list rows...) with its id, indented by depth. */
    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + "[" + view.getClass().getSimpleName() + idName(view) + "] " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
