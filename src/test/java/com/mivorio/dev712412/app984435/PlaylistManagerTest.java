/*
 * Drives each screen's playlist manager IntentService through Robolectric with LOAD, EXPAND, SAVE
 * and CANCEL intents. It checks three results: the first local broadcast the manager sends back,
 * the playlist left in the manager's static slot, and the JSON file written under the app's files
 * directory. Before each test a JVM-wide ProxySelector sends every request for localhost port 8080
 * to a fresh TestServer serving a two-entry .m3u; after each test the earlier selector is restored
 * and the server closed. The current playlist lives in a static field of the manager class, so
 * tests set it before EXPAND and clear it to null before LOAD, which means a loaded list can only
 * have come from the file. The per-screen loops reach each manager class by name and call its
 * static methods through reflection.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the playlist managers as a screen runs them: intents in, local broadcasts out, the
 * playlist handed over through the manager's static slot. Requests for the stand-in server
 * (http://localhost:8080) are routed to a TestServer through a proxy selector.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix for manager class names (P + screen + "_PlaylistManager") and for the
     * screen-specific action and broadcast strings.
     */
    private static final String P = "com.mivorio.dev712412.app984435.";
    /**
     * Extra keys use one prefix with no screen name in it, unlike actions, so the same key strings
     * serve every manager.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String SCREEN = "Audio543560";
    /**
     * Same name that expandIntent passes for SCREEN, so LOAD reads exactly the file that EXPAND
     * saved.
     */
    private static final String FILE = SCREEN + "_playlist.json";
    /**
     * Two track URLs separated by a blank line. Only the first has an #EXTINF title ("Tone two");
     * the expansion test expects the second to come out titled "Remote playlist".
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:1,Tone two\nhttp://localhost:8080/track2.wav\n\nhttp://localhost:8080/track3.wav\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; run clears it before each intent, so index 0 is that
     * intent's first reply.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Kept so restore can put back the process-wide default; otherwise later tests would still be
     * redirected.
     */
    private ProxySelector originalSelector;
    private TestServer server;
    /**
     * Runs inside select, that is, at the moment the manager opens a connection to port 8080. A
     * test can use this to inject work mid-fetch; null means nothing extra runs.
     */
    private Runnable onConnect;

    @Before
    public void routeStandInServer() throws IOException {
        // Only /playlist.m3u is routed; any other path on this server answers 404.
        server = new TestServer().route("/playlist.m3u", 200, "audio/x-mpegurl", M3U);
        originalSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"localhost".equals(uri.getHost()) || uri.getPort() != 8080) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                if (onConnect != null) {
                    onConnect.run();
                }
                // The server field is read on every call, so a test that replaces the server
                // redirects to the new port. An HTTP proxy receives the whole URL, and HttpServer
                // matches contexts on the path part, so /playlist.m3u still resolves.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(server.url("/")).getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restore() {
        // Restore the selector before closing the server so no later request is sent to a port
        // that is no longer listening.
        ProxySelector.setDefault(originalSelector);
        server.close();
    }

    @Test
    public void loadWithoutSavedFileIsNotLoaded() {
        // A fresh Robolectric files directory holds no saved playlist, so LOAD answers NOT_FOUND
        // rather than an error.
        Intent reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsSavesAndLoadsTheScreensTracks() throws Exception {
        // The manager expands whatever playlist is in its static slot, so the template must be
        // placed there before EXPAND. Its key comes back as PLAYLIST_ID.
        Audio543560_PlaylistManager.setCurrentPlaylist(template(SCREEN, "Audio543560/playlist_73"));
        Intent reply = run(Audio543560_PlaylistManager.class, expandIntent(SCREEN));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", reply.getAction());
        assertEquals("Audio543560/playlist_73", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio543560_PlaylistManager.getCurrentPlaylist();
        // Five URIs in order. The last two are the served .m3u entries in file order, with the
        // blank line skipped.
        assertEquals("track1.wav http://localhost:8080/track1.wav http://localhost:8080/radio.wav "
                + "http://localhost:8080/track2.wav http://localhost:8080/track3.wav", uris(expanded));
        assertEquals("Tone two", expanded.getItem(3).title);
        assertEquals("Remote playlist", expanded.getItem(4).title);
        // The third entry is typed LIVE from the screen's track-types array.
        assertEquals(AudioItem.Type.LIVE, expanded.getItem(2).type);
        // expandIntent sets SAVE_AFTER_EXPANDING, so the file already exists before any SAVE.
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // The screen applies its modes to the expanded list and saves it when it stops.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // These fields are set on the static playlist object itself, which is the object SAVE
        // writes.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        expanded.playerState = AudioService.PlaybackState.Paused;
        run(Audio543560_PlaylistManager.class, action(SCREEN, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // Clearing the slot means the LOAD below can only succeed from the file.
        Audio543560_PlaylistManager.setCurrentPlaylist(null);

        reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_LOADED", reply.getAction());
        Playlist loaded = Audio543560_PlaylistManager.getCurrentPlaylist();
        // The round trip must keep item order, titles, descriptions, types, modes, index, player
        // state and id.
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(titlesAndTypes(expanded), titlesAndTypes(loaded));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("Audio543560/playlist_73", loaded.id);
    }

    @Test
    public void playlistEntryWhoseFetchFailsIsLeftOut() throws IOException {
        // A server with no routes answers 404 for the .m3u; the selector follows it because it
        // reads the server field each time.
        server.close();
        server = new TestServer();
        Audio543560_PlaylistManager.setCurrentPlaylist(template(SCREEN, "Audio543560/playlist_73"));
        Intent reply = run(Audio543560_PlaylistManager.class, expandIntent(SCREEN));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", reply.getAction());
        // The unfetchable entry is dropped and the other three remain; the expansion still reports
        // EXPANDED rather than an error.
        assertEquals("track1.wav http://localhost:8080/track1.wav http://localhost:8080/radio.wav",
                uris(Audio543560_PlaylistManager.getCurrentPlaylist()));

        // No server listening: the entry is left out as well.
        server.close();
        Audio543560_PlaylistManager.setCurrentPlaylist(template(SCREEN, "Audio543560/playlist_73"));
        run(Audio543560_PlaylistManager.class, expandIntent(SCREEN));
        assertEquals(3, Audio543560_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Audio543560_PlaylistManager.setCurrentPlaylist(template(SCREEN, "Audio543560/playlist_73"));
        run(Audio543560_PlaylistManager.class, expandIntent(SCREEN));
        File file = new File(app.getFilesDir(), FILE);
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-date the saved timestamp by 25 × 60 × 60 × 1000 ms, which is 25 hours, so that a
        // LOAD with the default maximum age reports STALE.
        root.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));

        Intent reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));
        // With MAX_AGE_MILLISECS set to 0, the same 25-hour-old file loads, so 0 disables the age
        // check.
        reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_LOADED", reply.getAction());
    }

    @Test
    public void brokenFileIsNotLoaded() throws Exception {
        // Truncated JSON fails while the header is being parsed.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        out.close();
        Intent reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));

        // A readable header with a broken playlist fails when the playlist is read.
        out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Valid JSON with a current timestamp gets past the age check, but the playlist object
        // lacks its fields; this too ends as ERROR_LOADING.
        out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"x\"}}").getBytes(StandardCharsets.UTF_8));
        out.close();
        reply = run(Audio543560_PlaylistManager.class, action(SCREEN, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionInProgress() {
        Audio543560_PlaylistManager.setCurrentPlaylist(template(SCREEN, "Audio543560/playlist_73"));
        // Created but not yet handled, so the service instance exists and CANCEL can be delivered
        // to it during handleIntent.
        final IntentServiceController<Audio543560_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio543560_PlaylistManager.class, expandIntent(SCREEN)).create();
        // Registered directly because this test bypasses run, which would handle the intent and
        // unregister at once.
        listen(SCREEN);
        // CANCEL arrives while the manager is fetching the .m3u.
        onConnect = new Runnable() {
            @Override
            public void run() {
                // Runs on the same thread while onHandleIntent is still inside the .m3u fetch, so
                // the cancel has to take effect from onStartCommand itself.
                controller.get().onStartCommand(action(SCREEN, "CANCEL"), 0, 2);
            }
        };
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is read because other broadcasts may come before the cancellation
        // report.
        Intent reply = received.get(received.size() - 1);
        assertEquals(P + SCREEN + ".PlaylistManager.broadcast.ERROR", reply.getAction());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
        // Even with SAVE_AFTER_EXPANDING set, a cancelled expansion writes no file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    /** Every screen's manager: not loaded, expanded from the screen's arrays, loaded back. */
    @Test
    public void everyManagerExpandsAndLoadsItsScreensPlaylist() throws Exception {
        // Walks the numbered screen ids and skips two of them.
        for (int id = 543556; id <= 543623; id++) {
            if (id == 543586 || id == 543587) {
                continue;
            }
            String screen = "Audio" + id;
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
            String file = screen + "_playlist.json";
            // Confirms the screen's arrays can be expanded before the loop expects five items.
            assertTrue(screen, Playlist.isExpandable(app, array(screen + "_track_types"), array(screen + "_track_files")));

            Intent reply = run(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(screen, P + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", reply.getAction());

            // Key suffix worked example: 543560 − 543487 = 73 gives "Audio543560/playlist_73",
            // matching the single-screen tests. Above 543585 the offset is 543489, so 543588 gives
            // 99.
            String key = screen + "/playlist_" + (id - (id <= 543585 ? 543487 : 543489));
            // The setter is found by signature, static void taking one Playlist, so the loop does
            // not depend on the method's name.
            staticMethod(manager, void.class, Playlist.class).invoke(null, template(screen, key));
            reply = run(manager, expandIntent(screen));
            assertEquals(screen, P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", reply.getAction());
            assertEquals(screen, key, reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Method current = staticMethod(manager, Playlist.class);
            Playlist expanded = (Playlist) current.invoke(null);
            // Each screen's arrays plus the two .m3u entries expand to exactly five items.
            assertEquals(screen, 5, expanded.size());

            // The cast makes null a single Playlist argument; an uncast null would be taken as a
            // null varargs array, meaning no arguments at all.
            staticMethod(manager, void.class, Playlist.class).invoke(null, (Playlist) null);
            reply = run(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(screen, P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", reply.getAction());
            Playlist loaded = (Playlist) current.invoke(null);
            assertNotNull(screen, loaded);
            assertEquals(screen, uris(expanded), uris(loaded));
            assertEquals(screen, key, loaded.id);
        }
    }

    /** Every screen's manager: an EXPAND handled after a CANCEL reports the cancel once. */
    @Test
    public void everyManagerReportsAnExpandAfterACancelOnlyAsCancelled() throws Exception {
        for (int id = 543556; id <= 543623; id++) {
            if (id == 543586 || id == 543587) {
                continue;
            }
            String screen = "Audio" + id;
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
            // Any key works here, because the expansion is cancelled before it produces anything.
            staticMethod(manager, void.class, Playlist.class).invoke(null, template(screen, screen + "/playlist"));
            listen(screen);
            received.clear();
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expandIntent(screen)).create();
            // CANCEL reaches the service before its queued EXPAND is handled, so handling EXPAND
            // must report the cancellation exactly once and do nothing else.
            controller.get().onStartCommand(action(screen, "CANCEL"), 0, 2);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Unregistered each round so that registering for the next screen does not stack
            // filters on the same receiver.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            assertEquals(screen, 1, received.size());
            assertEquals(screen, P + screen + ".PlaylistManager.broadcast.ERROR", received.get(0).getAction());
            assertEquals(screen, "CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // The static status lookup is found by its signature (PlaylistStatus from a
            // ContextWrapper); the Application qualifies as a ContextWrapper, and the lookup must
            // report the same CANCELLED_EXPANDING.
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, staticMethod(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
        }
    }

    private Intent action(String screen, String action) {
        try {
            // An explicit intent to the screen's manager class, whose action string carries the
            // screen name.
            return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, Class.forName(P + screen + "_PlaylistManager"));
        } catch (ClassNotFoundException e) {
            // A missing manager class turns into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private Intent expandIntent(String screen) {
        // The four array ids are resource ids, which are 0 when array cannot find the name.
        return action(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The list a screen hands its manager before EXPAND. */
    private Playlist template(String screen, String key) {
        // The template names the owning screen class in full and uses AUTOMATIC expand mode, so
        // EXPAND fills it in without further input.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = key;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = P + screen;
        return expander.build();
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array of that name exists in the app package.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Runs the intent on the manager and returns the first local broadcast it sent. */
    private Intent run(Class<? extends IntentService> manager, Intent intent) {
        // Relies on the <screen>_PlaylistManager naming to get back the screen whose broadcasts to
        // listen for.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        listen(screen);
        received.clear();
        // One service instance per intent: created, given exactly this intent, then destroyed.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper must be
        // drained before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Failing here names the screen whose manager stayed silent.
        assertFalse(screen + " sent no broadcast", received.isEmpty());
        return received.get(0);
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions a manager may send for this screen.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; intents with no categories match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The manager's static playlist getter (no parameters) or setter (one Playlist). */
    private static Method staticMethod(Class<?> manager, Class<?> returnType, Class<?>... parameters) {
        // Returns the first declared static method whose return type and exact parameter types
        // match. setAccessible lets private methods be invoked too.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static playlist " + (parameters.length == 0 ? "getter" : "setter"));
    }

    private static String uris(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // Single-space join of the item URIs, so whole lists compare in one assertion.
            text.append(i == 0 ? "" : " ").append(playlist.getItemUri(i));
        }
        return text.toString();
    }

    private static String titlesAndTypes(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Title, description and type per item, separated by '/' and ended by ';'. A null
            // field prints as "null".
            text.append(item.title).append('/').append(item.description).append('/').append(item.type).append(';');
        }
        return text.toString();
    }
}
