/*
 * Drives the app under Robolectric from a single test method. launch first sets up the
 * environment: qualifiers, mounted storage, a fixed media duration, and service instances
 * registered for binding. It then builds and starts the activity. runStartedServices delivers any
 * service starts the activity queued, and the main looper is idled so delayed work runs. After an
 * optional menu click, the window and any showing dialog are printed through dump and idName and
 * drawn to PNG through screenshot.
 */
package com.mivorio.dev712412.app984435;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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
 *
 * As the host it does what a device would: external storage is mounted, every media source plays
 * for a minute, the screens' AudioService and AudioCacheService are bound, and the services a screen
 * starts (its playlist manager, the player) are run. Remote tracks come from the stand-in server
 * (stubs/, see the README) when it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The same application receives the bind registrations and records the started services that
     * runStartedServices drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves both to register the player's binder and, through filterEquals, to recognise starts
     * that only repeat this intent.
     */
    private final Intent bindPlayer = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Increases with every command delivered, as the system does for each start request.
     */
    private int startId;

    @Test
    public void launch() throws Exception {
        // Set before the activity is built, so resources and the window size follow these
        // qualifiers.
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers", "w411dp-h891dp-xxhdpi"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class, bindPlayer).create().get();
        // The registered binder belongs to this same audioService instance, so a screen that binds
        // reaches the object that later receives the commands.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, new ComponentName(app, AudioService.class), audioService.onBind(bindPlayer));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest; pass -Dlaunch.activity=...");
            }
            // Turns the launcher intent's component into the class name that Class.forName loads
            // below.
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start, resume and visible, so its layout exists
        // before the services run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        runStartedServices();
        // Advances the main looper's clock by a second, so callbacks posted with a delay during
        // start-up also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity activity = controller.get();
        String menu = System.getProperty("launch.menu", "");
        if (!menu.isEmpty()) {
            // An unknown name gives id 0; clickMenuItem then finds no item, and its result is
            // printed as is.
            int id = activity.getResources().getIdentifier(menu, "id", activity.getPackageName());
            System.out.println("choosing menu item " + menu + ": " + shadowOf(activity).clickMenuItem(id));
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only the next started activity is taken and printed, for example the share chooser
            // with its extras.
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
        // Only the most recent dialog is looked at, and only if it is still showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("=== dialog on top (" + dialogDecor.getWidth() + "x" + dialogDecor.getHeight() + " px) ===");
            dump(dialogDecor, "");
            // The regex appends "-dialog" before an optional .png suffix: "screen.png" gives
            // "screen-dialog.png" and "shot" gives "shot-dialog.png".
            screenshot(dialogDecor, new File(png.getPath().replaceFirst("(\\.png)?$", "-dialog.png")));
        }
    }

    /** Runs the services the app started, as the system would, until none is left. */
    private void runStartedServices() throws Exception {
        // Idled first, so start requests that were posted to the main looper are recorded before
        // draining begins.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // Starts equal to a bind intent are skipped, because those services already exist and
            // are bound.
            if (next.filterEquals(bindCache) || next.filterEquals(bindPlayer)) {
                continue;
            } else if (type == AudioService.class) {
                audioService.onStartCommand(next, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(next, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Any other IntentService is built fresh for each intent, runs handleIntent
                // synchronously and is destroyed.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
            }
            // Idled after each delivery, so services started by the service that just ran join the
            // queue and the loop picks them up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the view (a window's decor view) into a bitmap and writes it as PNG. */
    static void screenshot(View view, File png) throws Exception {
        png.getAbsoluteFile().getParentFile().mkdirs();
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view tree into the bitmap, dialogs only if their own decor is passed.
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Prints every visible TextView (buttons, menu items, list rows...) with its id, indented by depth. */
    static void dump(View view, String indent) {
        // An INVISIBLE or GONE view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so unfilled labels do not clutter the listing.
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
            // Generated ids have no resource entry; the NotFoundException that
            // getResourceEntryName throws is a RuntimeException, so the name is then left out.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
