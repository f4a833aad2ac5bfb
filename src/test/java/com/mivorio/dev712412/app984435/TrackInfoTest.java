/*
 * Tests the AsyncTask metadata loaders: StreamInfoTask2 reading a stream server's status page,
 * TrackMetadata2.parse, and AssetInfoTask and StreamInfoTask reading tags through Robolectric's
 * shadow MediaMetadataRetriever. It also tests BlinkTimer ticking on the main looper. Callbacks
 * are recorded by two small log classes. finish polls until a task reports FINISHED while draining
 * the main looper, so onPostExecute has run before any assertion. Tags are registered under the
 * same data source the task will open; a source with nothing registered ends in a callback with
 * null rather than an error.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The parse test maps the fields in order to current listeners (3), status (1), peak (7), max
     * (100), unique (5) and bitrate (128). The rest, commas included, is the song title; the HTML
     * tags are stripped.
     */
    private static final String PAGE = "<html><body>3,1,7,100,5,128,Artist - Song, live</body></html>";

    /** Records what a StreamInfoTask2 reports, in order. */
    private static final class StatusLog implements StreamInfoTask2.LoadCallback {
        /**
         * Kept in order so that an error followed by a result can be told apart from the reverse.
         */
        final List<String> calls = new ArrayList<>();
        TrackMetadata2 result;

        @Override
        public void onResult(TrackMetadata2 m) {
            result = m;
            calls.add("result");
        }

        @Override
        public void onError(String uri, int code) {
            calls.add("error " + code + " " + uri);
        }
    }

    private static final class TagsLog implements MetadataCallback {
        /**
         * Distinguishes a callback that delivered null from no callback at all.
         */
        boolean called;
        TrackMetadata md;

        @Override
        public void onMetadata(TrackMetadata md) {
            this.md = md;
            called = true;
        }
    }

    /** Lets the background work finish and the main looper deliver its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Gives up after 10 seconds without failing; the assertions then report what arrived.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves time for the background thread between looper drains.
            Thread.sleep(10);
        }
        // One more drain delivers anything the task posted just before finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StatusLog fetchStatus(String streamUrl) throws InterruptedException {
        StatusLog log = new StatusLog();
        StreamInfoTask2 task = new StreamInfoTask2(log);
        task.execute(streamUrl);
        finish(task);
        return log;
    }

    @Test
    public void streamStatusComesFromTheServers7html() throws Exception {
        try (TestServer server = new TestServer().route("/7.html", 200, "text/html", PAGE)) {
            // Only /7.html is routed, so a result shows the task replaced the stream path with
            // /7.html at the server root.
            StatusLog log = fetchStatus(server.url("/stream/live.mp3"));
            assertEquals(List.of("result"), log.calls);
            TrackMetadata2 m = log.result;
            assertEquals(1, m.status);
            assertEquals(3, m.currentListeners);
            assertEquals(5, m.uniqueListeners);
            assertEquals(7, m.peakListeners);
            assertEquals(100, m.maxListeners);
            assertEquals(128, m.bitrate);
            assertEquals("Artist - Song, live", m.getSongTitle());
        }
    }

    @Test
    public void failedLookupReportsTheErrorThenEmpty() throws Exception {
        try (TestServer server = new TestServer().route("/other", 200, "text/html", PAGE)) {
            String missing = server.url("/stream");
            StatusLog log = fetchStatus(missing);
            // No /7.html route gives 404: the task reports error -1 with the stream URL, then
            // still delivers an empty result.
            assertEquals(List.of("error -1 " + missing, "result"), log.calls);
            // assertSame holds because empty() hands back one shared instance.
            assertSame(TrackMetadata2.empty(), log.result);
        }
        try (TestServer server = new TestServer().route("/7.html", 200, "audio/mpeg", "ID3 not a status line")) {
            String stream = server.url("/");
            StatusLog log = fetchStatus(stream);
            // The page exists but is not a status line, which is reported as error -3 followed by
            // the empty result.
            assertEquals(List.of("error -3 " + stream, "result"), log.calls);
            assertSame(TrackMetadata2.empty(), log.result);
            assertEquals("", log.result.getSongTitle());
        }
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        try (TestServer server = new TestServer().route("/7.html", 200, "text/html", PAGE)) {
            StatusLog log = new StatusLog();
            StreamInfoTask2 task = new StreamInfoTask2(log);
            task.execute(server.url("/"));
            // Cancelled straight after execute, the task must call neither onError nor onResult.
            task.cancel(true);
            finish(task);
            assertTrue(log.calls.isEmpty());
        }
    }

    @Test
    public void parserRefusesShortOrNonNumericLines() {
        // Six fields or a non-numeric field give null. Seven fields with an empty title parse,
        // with the leading space accepted.
        assertNull(TrackMetadata2.parse("3,1,7,100,5,128"));
        assertNull(TrackMetadata2.parse("<html><body>3,1,seven,100,5,128,Song</body></html>"));
        assertEquals("", TrackMetadata2.parse(" 0,0,0,0,0,0,").getSongTitle());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
        // Key built from the descriptor, offset and length, which must match the data source the
        // task sets from the AssetFileDescriptor for the tags to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TagsLog log = new TagsLog();
        AssetInfoTask task = new AssetInfoTask(log);
        task.execute(afd);
        finish(task);
        assertEquals("Tone", log.md.title);
        assertEquals("Generator", log.md.artist);
        assertEquals("Tests", log.md.album);
        assertEquals("2024", log.md.year);
        // A key that was never registered reads as null.
        assertNull(log.md.genre);
    }

    @Test
    public void assetWithoutTagsGivesNull() throws Exception {
        TagsLog log = new TagsLog();
        AssetInfoTask task = new AssetInfoTask(log);
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav"));
        finish(task);
        assertTrue(log.called);
        assertNull(log.md);
    }

    @Test
    public void remoteFileTagsAreReadOrNull() throws Exception {
        try (TestServer server = new TestServer()
                .route("/song.mp3", 200, "audio/mpeg", "ID3")
                .route("/bare.mp3", 200, "audio/mpeg", "ID3")) {
            String song = server.url("/song.mp3");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            // This path is not routed, but the exception registered for its URL is what the
            // retriever throws; the task is still expected to call back.
            String broken = server.url("/missing.mp3");
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                    new IllegalArgumentException("unreadable"));

            TagsLog log = new TagsLog();
            StreamInfoTask task = new StreamInfoTask(log);
            task.execute(song);
            finish(task);
            assertEquals("Song", log.md.title);
            assertEquals("Band", log.md.artist);
            assertEquals("Record", log.md.album);
            assertEquals("1999", log.md.year);

            // A served file without tags and a source that throws both end in a callback with
            // null.
            for (String uri : new String[] {server.url("/bare.mp3"), broken}) {
                TagsLog none = new TagsLog();
                StreamInfoTask other = new StreamInfoTask(none);
                other.execute(uri);
                finish(other);
                assertTrue(none.called);
                assertNull(none.md);
            }
        }
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // A second start must not add a second schedule: 1500 ms yield exactly three ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
        timer.stop();
        // After stop, further time adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
    }
}
