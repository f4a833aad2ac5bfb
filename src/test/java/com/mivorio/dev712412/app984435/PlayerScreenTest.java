/*
 * Robolectric tests that drive each dashboard screen end to end against a single AudioService and
 * a single AudioCacheService. setUp starts a TestServer with a playlist, a status page and a
 * four-byte track. It swaps in a JVM-wide ProxySelector and registers the asset track with the
 * shadow MediaPlayer. It then creates both services and wires bindService for their intents to
 * those instances, so screen and test share them. Every test loops over screens(), and open()
 * resets the player before each screen. After any click or menu choice, settle() must run so that
 * the started services actually handle their intents. tearDown undoes the global proxy and service
 * state in reverse.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Walks every screen the dashboard lists as a user would: choose it on the dashboard, then use
 * its list, controls, options menu and context menu. The services a screen starts are run on the
 * test thread; the screen's playlist manager expands its list from a TestServer, which stands in
 * for the local server the track arrays name (http://localhost:8080) while the manager runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Joined with the names in activity_000_classes to get class names, and with the screen name
     * in open() to check the dashboard's intent.
     */
    private static final String P = "com.mivorio.dev712412.app984435.";
    /**
     * Duration in ms given to every announced data source. Sixty seconds is why the total time
     * reads "1:00".
     */
    private static final int LENGTH = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test. close() tears it down, and some tests recreate it in place.
     */
    private ActivityController<? extends Activity> opened;
    private TestServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final Intent bindCache = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    private ProxySelector originalSelector;
    /**
     * Read by the proxy selector. It is true only while settle() runs a PlaylistManager EXPAND
     * intent, so other localhost:8080 requests go out unproxied.
     */
    private boolean routing;
    /**
     * Incremented for every command delivered, so each onStartCommand call gets a fresh start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The .m3u route lists one entry titled "Served tone", which expectedTitles puts in place
        // of each playlist row. The track route's four bytes are compared after the offline
        // download.
        server = new TestServer()
                .route("/playlist.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Served tone\nhttp://localhost:8080/track2.wav\n")
                .route("/7.html", 200, "text/html", "<html><body>4,1,9,100,3,128,Served song</body></html>")
                .route("/track.wav", 200, "audio/wav", new byte[] {1, 2, 3, 4});
        // The default selector is process-wide, so it is saved here and put back in tearDown.
        originalSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only localhost:8080 is redirected, and only while routing is set. Every other
                // URI goes direct.
                if (!routing || !"localhost".equals(uri.getHost()) || uri.getPort() != 8080) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // Sends the request to the TestServer's real port on the loopback address as an
                // HTTP proxy.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(server.url("/")).getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Reports external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow MediaPlayer keys a file-descriptor source by its offset. The asset's data
        // source name then matches what announce registers on the next lines.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the asset's start offset is needed, so the descriptor is closed at once.
        AssetFileDescriptor afd = app.getAssets().openFd("track1.wav");
        announce("asset@" + afd.getStartOffset());
        afd.close();

        // This exact intent is used both to build the service and as the key for the bind redirect
        // below.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, bind).create().get();
        // Binds made with the intent get this instance's binder, so the screen controls the same
        // AudioService the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), audioService.onBind(bind));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The same redirect for the cache service. bindCache is also filtered out in settle().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
    }

    @After
    public void tearDown() {
        // The screen is closed first, so it leaves while both services still exist. The services
        // are then destroyed and the cache registration and proxy reset, so the next test starts
        // from nothing.
        close();
        audioService.onDestroy();
        cacheService.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ProxySelector.setDefault(originalSelector);
        server.close();
    }

    private static void announce(String source) {
        // Only announced sources have a duration for the shadow MediaPlayer. The 0 is passed as
        // the shadow's preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private String[] screens() {
        // Holds bare class names. They are combined with P and used as the prefix for the
        // per-screen resource names.
        return app.getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Leaves the open screen, if any. */
    private void close() {
        if (opened != null) {
            // Steps through the lifecycle in order rather than destroying directly.
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    /**
     * Leaves the open screen, stops playback and empties the player's list, so every screen finds
     * the player as the first one did, then chooses the screen on the dashboard and starts what
     * the dashboard asked for.
     */
    private Activity open(String screen) throws Exception {
        close();
        // A stop command through onStartCommand, like any started intent. It may start more
        // services, which settle() then delivers.
        audioService.onStartCommand(new Intent(audioService.getStopAction(), null, app, AudioService.class), 0, ++startId);
        audioService.setPlaylist(null);
        settle();
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the dashboard lay out its tiles before they are searched.
        idle(0);
        RecyclerView tiles = (RecyclerView) dashboard.get().findViewById(R.id.recycler);
        // The title is read from the string resource "<screen>_activity_title". A missing resource
        // gives id 0, and getString then throws.
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
        View tile = null;
        // Each position is scrolled into view before its holder is read, because RecyclerView
        // binds only visible rows. The loop stops at the first tile whose title matches.
        for (int i = 0; i < tiles.getAdapter().getItemCount() && tile == null; i++) {
            tiles.scrollToPosition(i);
            idle(0);
            View candidate = tiles.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) candidate.findViewById(R.id.tile_title)).getText().toString())) tile = candidate;
        }
        assertNotNull(screen + " is on the dashboard", tile);
        tile.performClick();
        // Taken before the dashboard is destroyed, then checked to target this screen's class.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause().stop().destroy();
        assertEquals(P + screen, intent.getComponent().getClassName());
        // Built with the dashboard's own intent, so any extras the tile added reach the screen.
        opened = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
        settle();
        return opened.get();
    }

    /** Delivers what the screen started to the services, until nothing is left. */
    private void settle() throws Exception {
        // Runs posted main-thread work first, since that work may be what starts services.
        idle(0);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // The cache service was created and bound in setUp, so its bind intent is not
            // delivered again.
            if (next.filterEquals(bindCache)) {
                continue;
            } else if (type == AudioService.class) {
                audioService.onStartCommand(next, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(next, 0, ++startId);
            } else {
                // Every other service is run as an IntentService on this thread with create,
                // handleIntent and destroy. For the expand action, requests reach the TestServer
                // only during that run.
                routing = next.getAction() != null && next.getAction().endsWith(".PlaylistManager.action.EXPAND");
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
                routing = false;
            }
            // Each delivery may post work that starts further services. The loop ends only when
            // none are left.
            idle(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times at 10 ms, about ten seconds, running the main looper each time.
        // A condition still false then fails through the final assert.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row of the first track of the type, as the list shows it. */
    private static int row(Activity screen, AudioItem.Type type) {
        PlaylistAdapter adapter = adapter(screen);
        // Returns the first matching row in list order. Tests needing a specific track type fail
        // here when the screen lacks one.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) return i;
        }
        throw new AssertionError("no " + type + " track");
    }

    private static View rowView(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The holder exists only once the row is scrolled to and the looper has run.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles the screen's arrays give, each playlist entry replaced by the served .m3u's tracks or left out. */
    private List<String> expectedTitles(String screen, boolean served) {
        // The two arrays are read index by index, so they must be the same length. For example,
        // types [asset, playlist, stream] with titles [A, P, S] gives [A, Served tone, S] when
        // served, and [A, S] when not.
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()));
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            if (!"playlist".equals(types[i])) {
                expected.add(titles[i]);
            } else if (served) {
                expected.add("Served tone");
            }
        }
        return expected;
    }

    private static List<String> shownTitles(Activity screen) {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            // Reads the text of each bound row, not the adapter's data, so rendering is checked
            // too.
            shown.add(((TextView) rowView(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    @Test
    public void choosingAScreenListsItsPlaylistExpandedFromTheServer() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            assertEquals(screen, expectedTitles(screen, true), shownTitles(activity));
            // Nothing has been played yet, so the now-playing title shows the no_track string.
            assertEquals(screen, app.getString(R.string.no_track), text(activity, R.id.track_title));
        }
    }

    @Test
    public void withoutTheLocalServerTheScreenStillListsAndPlaysItsAssetTrack() throws Exception {
        // The server is closed before any screen opens, so every playlist expansion fails.
        server.close();
        for (String screen : screens()) {
            Activity activity = open(screen);
            assertEquals(screen, expectedTitles(screen, false), shownTitles(activity));
            rowView(activity, row(activity, AudioItem.Type.ASSET)).performClick();
            settle();
            assertTrue(screen, audioService.isPlaying());
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        }
    }

    @Test
    public void tappingTheAssetTrackPlaysItWithItsTime() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int asset = row(activity, AudioItem.Type.ASSET);
            rowView(activity, asset).performClick();
            settle();
            assertTrue(screen, audioService.isPlaying());
            assertEquals(screen, adapter(activity).getItem(asset).uri, audioService.getCurrentItem().uri);
            // Advances the clock by two seconds, giving "0:02" against the announced 60-second
            // length.
            idle(2000);
            assertEquals(screen, adapter(activity).getItem(asset).title, text(activity, R.id.track_title));
            assertEquals(screen, "0:02", text(activity, R.id.time_current));
            assertEquals(screen, "1:00", text(activity, R.id.time_total));
            assertEquals(screen, View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            View playingRow = rowView(activity, asset);
            // Activation is checked on a freshly scrolled row view, not the one that was clicked.
            assertTrue(screen, playingRow.isActivated());
        }
    }

    @Test
    public void aTrackAutoPlayedAtLaunchAndThenStoppedStaysStoppedWhenTheScreenIsRecreated() throws Exception {
        for (String screen : screens()) {
            open(screen);
            // open() has just reset the player. The screen is then rebuilt without the dashboard,
            // so the AutoPlayTrack extra with value 0 is the only thing that starts playback.
            close();
            opened = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), new Intent().putExtra("AutoPlayTrack", 0)).setup();
            settle();
            assertTrue(screen, audioService.isPlaying());
            shadowOf(opened.get()).clickMenuItem(R.id.stop);
            settle();
            // Recreation must not replay the auto-play track once the user has stopped it.
            opened.recreate();
            settle();
            assertTrue(screen, audioService.isStopped());
        }
    }

    @Test
    public void pausePlayNextPreviousAndSeekBarWork() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            PlaylistAdapter list = adapter(activity);
            // Every row is announced so that the next and previous buttons can prepare non-asset
            // tracks as well.
            for (int i = 0; i < list.getItemCount(); i++) {
                announce(list.getItem(i).uri);
            }
            int asset = row(activity, AudioItem.Type.ASSET);
            rowView(activity, asset).performClick();
            settle();
            activity.findViewById(R.id.pause).performClick();
            settle();
            assertTrue(screen, audioService.isPaused());
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calls the listener directly with fromUser true, as a drag would. 30000 ms shows as
            // "0:30".
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            idle(0);
            assertEquals(screen, 30000, audioService.getPosition());
            assertEquals(screen, "0:30", text(activity, R.id.time_current));
            activity.findViewById(R.id.play).performClick();
            settle();
            assertTrue(screen, audioService.isPlaying());

            activity.findViewById(R.id.next).performClick();
            settle();
            // Assumes the asset row is not the last one, so next lands on the row below it.
            assertEquals(screen, list.getItem(asset + 1).uri, audioService.getCurrentItem().uri);
            assertEquals(screen, list.getItem(asset + 1).title, text(activity, R.id.track_title));
            activity.findViewById(R.id.prev).performClick();
            settle();
            assertEquals(screen, list.getItem(asset).uri, audioService.getCurrentItem().uri);
        }
    }

    @Test
    public void shuffleAndRepeatChosenInTheOptionsMenuStaySetWhenReopened() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            // Reopening goes through open(), which stops playback and clears the list, so only the
            // persisted modes can survive.
            activity = open(screen);
            Menu menu = shadowOf(activity).getOptionsMenu();
            // Called by hand so the checked state is refreshed from the player before it is read.
            activity.onPrepareOptionsMenu(menu);
            assertTrue(screen, menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(screen, menu.findItem(R.id.repeat_mode_all).isChecked());
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(screen, menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(screen, menu.findItem(R.id.repeat_mode_off).isChecked());
        }
    }

    /** Long-presses the row and picks the context-menu entry with the text. */
    private void chooseInContextMenu(Activity activity, int position, int textRes) throws Exception {
        // The long press must be consumed. The context menu then appears as an AlertDialog whose
        // list entries are MenuItems, matched by title text.
        assertTrue(rowView(activity, position).performLongClick());
        idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(textRes).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + activity.getString(textRes));
    }

    private static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field counts as "", so "not shown" and "empty" assert the same way.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int asset = row(activity, AudioItem.Type.ASSET);
            chooseInContextMenu(activity, asset, R.string.audio_context_menu_track_info);
            // The info dialog fills in after a background lookup, so the test waits for the title
            // view to exist.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            AudioItem item = adapter(activity).getItem(asset);
            assertEquals(screen, item.title, dialogText(R.id.title_text));
            assertEquals(screen, item.description, dialogText(R.id.description_text));
            assertEquals(screen, "", dialogText(R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoOfTheLiveEntryShowsTheServersStatus() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int live = row(activity, AudioItem.Type.LIVE);
            AudioItem item = adapter(activity).getItem(live);
            // Points the live row at the test server, where /7.html is the only status page. The
            // listener and bitrate checks below use its values 4, 3 and 128, and the title check
            // uses "Served song".
            item.uri = server.url("/radio");
            chooseInContextMenu(activity, live, R.string.audio_context_menu_track_info);
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertTrue(screen, dialogText(R.id.title_text).startsWith(item.title));
            assertTrue(screen, dialogText(R.id.title_text).endsWith("Served song"));
            String status = dialogText(R.id.shoutcast_text);
            assertTrue(screen + ": " + status, status.startsWith(app.getString(R.string.metadata_status_online)));
            assertTrue(screen + ": " + status, status.contains(app.getString(R.string.metadata_current_listeners, 4, 3)));
            assertTrue(screen + ": " + status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void ringtoneMakesTheAssetTheDefaultRingtone() throws Exception {
        // The ringtone entry writes a file, so the permission is granted once before the loop.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String screen : screens()) {
            Activity activity = open(screen);
            chooseInContextMenu(activity, row(activity, AudioItem.Type.ASSET), R.string.audio_context_menu_ringtone);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(screen, sound);
            // The default ringtone's content must match track1.wav's bytes exactly.
            try (InputStream in = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open("track1.wav")) {
                assertArrayEquals(screen, asset.readAllBytes(), in.readAllBytes());
            }
        }
    }

    @Test
    public void shareSendsTheTracksTitle() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int asset = row(activity, AudioItem.Type.ASSET);
            chooseInContextMenu(activity, asset, R.string.audio_context_menu_share);
            // The share is started as an activity. Its text is the listening_to string formatted
            // with the row's title.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen, Intent.ACTION_SEND, share.getAction());
            assertEquals(screen, app.getString(R.string.listening_to, adapter(activity).getItem(asset).title), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void downloadForOfflineCachesTheStreamTrackThenPlaysItFromTheFile() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int stream = row(activity, AudioItem.Type.STREAM);
            // The query makes each screen's URI distinct, so each download gets its own cache file
            // name.
            String uri = server.url("/track.wav") + "?" + screen;
            adapter(activity).getItem(stream).uri = uri;
            // only the offline copy the shared cache will name for the track is known to MediaPlayer
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            String path = cache.getPath(cache.createFileName(uri));
            announce(path);
            // The download entry is built by hand with the row as the item id and group 11, rather
            // than through the long-press menu.
            RoboMenuItem download = new RoboMenuItem(stream);
            download.setGroupId(11);
            activity.onContextItemSelected(download);
            settle();
            // The file found for the URI must hold the four served bytes. Playback must have
            // switched from the stream to that file.
            assertArrayEquals(screen, new byte[] {1, 2, 3, 4}, Files.readAllBytes(AudioService.findCachedFile(uri).toPath()));
            assertTrue(screen, audioService.isPlaying());
            assertFalse(screen, audioService.isStreaming());
            assertEquals(screen, uri, audioService.getCurrentItem().uri);
        }
    }

    @Test
    public void trackInfoOfTheAssetFetchedWhileTheScreenIsRecreatedIsShownAfterwards() throws Exception {
        for (String screen : screens()) {
            Activity activity = open(screen);
            int asset = row(activity, AudioItem.Type.ASSET);
            AudioItem item = adapter(activity).getItem(asset);
            // the lookup is held, so the progress dialog (id 3) is still up when the screen is recreated
            ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
            chooseInContextMenu(activity, asset, R.string.audio_context_menu_track_info);
            opened.recreate();
            // Later tasks run normally again, including the lookup the recreated screen starts.
            ShadowPausedAsyncTask.reset();
            // Android shows the managed dialog again after recreation (Robolectric does not), here
            // before the playlist is loaded again
            opened.get().showDialog(3);
            // The dialog was already shown before settle() delivers the recreated screen's
            // playlist load, matching the order real recreation would give.
            settle();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals(screen, item.title, dialogText(R.id.title_text));
        }
    }
}
