/*
 * Robolectric tests of the offline audio cache, run against a local TestServer. Each test gets its
 * service from open(), checks files on disk, the item state and the local broadcasts that recorder
 * collects. Those broadcasts stay in broadcasts for the whole test, and last and statusChanges
 * search them. The IntentServices the cache starts are only queued by Robolectric until
 * runStartedServices runs them, so a test must call it before it looks for results. restart
 * destroys every controller and clears the registered shared map, so the next open has to read
 * everything back from the files.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as a player screen does: binds it, selects the shared cache file, merges
 * the screen's own one, and downloads, cancels and deletes offline copies of tracks served by a
 * local server. The IntentServices it starts are run one after another on the test thread, except
 * where a download has to be in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * SHARED is the file the service selects as its own, and SCREEN is the screen's file that gets
     * merged into it.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio543560_cache.dat";
    /**
     * Full action names and extra keys are built by adding a suffix to these prefixes, both in the
     * filter in setUp and in the lookups.
     */
    private static final String BROADCAST = "com.mivorio.dev712412.app984435.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev712412.app984435.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in the order they were delivered and are never cleared during a test, so
     * last returns the newest match and statusChanges counts all of them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds every controller that open creates, so tearDown and restart can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Replaced on each runStartedServices call, so its size only counts the intents run in the
     * latest batch.
     */
    private List<Intent> started;
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null under each name clears any map an earlier test left registered, so
        // every test starts from the files alone.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + action);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        server = new TestServer();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.close();
    }

    @Test
    public void downloadsTrackAndKeepsItAcrossRestart() throws Exception {
        // Writing i cast to a byte cycles the values 0 to 255, so a chunk that is missing or out
        // of place changes the bytes compared below.
        byte[] audio = new byte[5000];
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        server.route("/track.mp3", 200, "audio/mpeg", audio);
        String uri = server.url("/track.mp3");
        AudioCacheService service = open();
        // Opening ran one service for each cache file it asked for, the shared one and the
        // screen's.
        assertEquals(2, started.size());

        // download only queues the transfer. The file exists only after runStartedServices has run
        // the FileDownloader and any save it leads to.
        assertTrue(service.download(uri, false, true, null));
        runStartedServices();
        String path = service.getItemPath(uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The SAVED broadcast names the shared file, which shows the map was written to SHARED and
        // not to the screen's file.
        assertEquals(SHARED, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService again = restart();
        // the screen's file was found missing before, so only the shared one is loaded
        assertEquals(1, started.size());
        assertTrue(again.isCached(uri));
        assertEquals(path, again.getItemPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(uri).state);
    }

    @Test
    public void mergesScreenCacheFileIntoSharedOneAndDeletesIt() throws Exception {
        // The screen's cache file is written through AudioCacheMap.save before open, so the merge
        // finds it on disk.
        AudioCacheMap screenCache = new AudioCacheMap();
        screenCache.setFileName("http://example.invalid/a.mp3", "a.mp3");
        screenCache.setDownloaded("http://example.invalid/a.mp3", true);
        screenCache.save(app, SCREEN, new CancelSignalImpl());

        AudioCacheService service = open();
        assertTrue(service.isCached("http://example.invalid/a.mp3"));
        // The delete is polled rather than asserted at once, because it may finish after open
        // returns.
        waitFor(() -> !app.getFileStreamPath(SCREEN).exists());
    }

    @Test
    public void cancellingDownloadInProgressLeavesNoFile() throws Exception {
        // larger than FileDownloader's 2 MB progress step, so the transfer stops part-way
        server.route("/long.mp3", 200, "audio/mpeg", new byte[3 << 20]);
        // 32 << 20 bytes is far more than a 1 KB receive buffer can take, so the server stays
        // stuck writing to the busy socket.
        server.route("/busy", 200, "audio/mpeg", new byte[32 << 20]);
        String uri = server.url("/long.mp3");
        AudioCacheService service = open();

        // The server answers one request at a time; while it is sending /busy to a client that
        // does not read, the download waits for its answer and the cancel reaches it in progress.
        URL busyUrl = new URL(server.url("/busy"));
        try (Socket busy = new Socket()) {
            // The receive buffer is set before connect so the small window holds from the start.
            busy.setReceiveBufferSize(1024);
            busy.connect(new InetSocketAddress(busyUrl.getHost(), busyUrl.getPort()));
            busy.getOutputStream().write("GET /busy HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Reading one byte blocks until the server has begun answering /busy, so it is already
            // busy before the download is requested.
            busy.getInputStream().read();

            service.download(uri, false, true, null);
            // the real start: the download runs on the service's own worker thread
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // The cancel is sent only after the worker thread has marked the item DOWNLOADING, so
            // it lands on a transfer that is under way.
            waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            service.cancelDownload(uri);
            // The second start command delivers the intent that cancelDownload queued, with a new
            // start id of 2.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            // the system stops a service that called stopSelf
            downloader.destroy();
        }
        // one CANCELLED when the cancel is taken, one when the transfer has stopped
        waitFor(() -> statusChanges(uri, "CANCELLED") == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        // No partial file is left at the item's path.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void failedDownloadsMarkItemsAndAreRemembered() throws Exception {
        server.route("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>");
        // missing has no route on the server, and page is answered with an HTML content type.
        String missing = server.url("/missing.mp3");
        String page = server.url("/page.mp3");
        AudioCacheService service = open();

        service.download(missing, false, true, null);
        service.download(page, false, true, null);
        runStartedServices();
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // The ERROR broadcast's FILE extra contains the content type the server sent.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));

        // The ERROR state is read back from the saved shared file after the restart.
        assertEquals(CacheItem.CacheState.ERROR, restart().getItem(missing).state);
    }

    @Test
    public void deletingCachedCopyRemovesFileAndCachedMark() throws Exception {
        server.route("/track.mp3", 200, "audio/mpeg", "audio");
        String uri = server.url("/track.mp3");
        AudioCacheService service = open();
        service.download(uri, false, true, null);
        runStartedServices();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        assertTrue(service.deleteItem(uri));
        // Deleting happens asynchronously, so the test waits for DELETED before it checks the
        // file.
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After the delete the item goes back to READY. It does not stay DOWNLOADED and does not
        // become ERROR.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadOfACachedTrackLeavesTheForeground() throws Exception {
        server.route("/track.mp3", 200, "audio/mpeg", "audio");
        String uri = server.url("/track.mp3");
        AudioCacheService service = open();
        service.download(uri, false, true, null);
        runStartedServices();

        // A repeated request for a track that is already cached is still accepted, and it takes
        // the service out of the foreground.
        assertTrue(service.download(uri, false, true, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderTakesACancelWithoutExtras() {
        // A CANCEL intent with no extras at all still has to end with the downloader stopping
        // itself.
        Intent cancel = new Intent("com.mivorio.dev712412.app984435.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
    }

    /** Binds a new service as a screen does and lets it load the cache files. */
    private AudioCacheService open() throws Exception {
        // The service is created but not started. onBind is called directly below, the way a
        // screen binding would reach it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        // The binder holds the service in serviceRef.
        AudioCacheService service = binder.serviceRef.get();
        // The cache is selected before the screen's file is merged into it. runStartedServices
        // then runs the load services those calls queued.
        service.selectCache(SHARED);
        service.loadAndMerge(SCREEN);
        runStartedServices();
        return service;
    }

    /** Stops the services, drops the maps held in memory as a new process would, and opens again. */
    private AudioCacheService restart() throws Exception {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        services.clear();
        // Runs any services the destroyed instances queued before the shared map is cleared.
        runStartedServices();
        // Only the shared map is cleared. SCREEN stays registered as null from setUp.
        AudioCacheService.registerCache(SHARED, null);
        return open();
    }

    /** Runs each IntentService started so far on this thread and delivers its broadcasts. */
    private void runStartedServices() throws Exception {
        started = new ArrayList<>();
        // The main looper is idled first so that posted work and broadcasts run, and any services
        // they start are queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
            // asSubclass throws ClassCastException if the started component is not an
            // IntentService.
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // create, handleIntent and destroy together make up one synchronous IntentService
            // lifetime. A service started during it is picked up by the next loop pass.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries 10 ms apart, about 10 s in all. Idling between tries delivers
        // broadcasts posted from other threads.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String action) {
        // Scans from the end so the newest broadcast wins, and returns null when none has that
        // action.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }

    private int statusChanges(String uri, String status) {
        int count = 0;
        for (Intent intent : broadcasts) {
            // A STATUS_CHANGE that lacks either extra never matches, because equals on null
            // returns false.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && status.equals(intent.getStringExtra(EXTRA + "STATUS")))
                count++;
        }
        return count;
    }
}
