/*
 * Robolectric tests of AudioService playback over the Audio543560 screen's playlist. setUp gives
 * ShadowMediaPlayer a 1000 ms duration and no preparation delay for every source, so each play
 * prepares at once and finishes after exactly one second of virtual time. The receiver turns
 * state, position and error broadcasts into short strings in events, and takeEvents drains them.
 * send calls onStartCommand directly and idles without moving the clock forward. Playlists the
 * service is waiting for are handed over through the static onPlaylistExpanded and
 * onPlaylistLoaded.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P is the package prefix that action, extra and class names are built on.
     */
    private static final String P = "com.mivorio.dev712412.app984435.";
    private static final String SCREEN = P + "Audio543560";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    /**
     * STREAM is entry 1 of the screen's track list, as the tests below assert.
     */
    private static final String STREAM = "http://localhost:8080/track1.wav";
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The host tells MediaPlayer of each source: the bundled asset and one remote track, 1 s each.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = context.getAssets().openFd("track1.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        afd.close();
        // The remote entries of the screen's list, as the stand-in server serves them.
        for (String uri : context.getResources().getStringArray(R.array.Audio543560_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removing the prefix leaves the short action name. TRACK_CHANGED and
                // NOW_PLAYING_TEXT_CHANGED are received but not recorded.
                String name = intent.getAction().substring((P + "broadcast.").length());
                if (name.equals("STATE_CHANGED")) events.add(intent.getStringExtra(P + "extra.STATE"));
                // A missing position is recorded as -1.
                if (name.equals("POSITION_CHANGED")) events.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                if (name.equals("ERROR")) events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);

        // Bound as a screen binds it.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The service that tests call is the one the binder holds in serviceRef.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Clears the shared map that a test may have registered, so an offline copy does not carry
        // into later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The list Audio543560 builds from its track arrays: asset, stream, live and playlist entries. */
    private Playlist screenPlaylist(Playlist.RepeatMode repeatMode) {
        // The owner class becomes the target of the notification's content intent, and addTracks
        // reads four parallel resource arrays to build the list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio543560/playlist_73";
        expander.ownerClassName = SCREEN;
        expander.repeatMode = repeatMode;
        return expander.addTracks(context, R.array.Audio543560_track_files, R.array.Audio543560_track_titles,
                R.array.Audio543560_track_descriptions, R.array.Audio543560_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the work that is due now, such as a prepare with no delay, without
        // finishing a track.
        idle(0);
    }

    private void idle(int millis) {
        // Advances the virtual clock, so idle(1000) plays one track of 1000 ms through to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> takeEvents() {
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesSeeksAndStopsTheScreensTrack() {
        service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
        // With no preparation delay, Preparing and Playing both arrive within a single idle.
        assertEquals(List.of("Preparing", "Playing"), takeEvents());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertEquals("Bundled tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent of the foreground notification reopens the owner screen with
        // fromNotification set.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        // Playing after a pause resumes the prepared player, so no Preparing event comes first.
        assertEquals(List.of("Paused", "Playing"), takeEvents());

        service.seekTo(500);
        idle(0);
        assertEquals(List.of("position 500"), takeEvents());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), takeEvents());
        assertFalse(service.isPrepared());
        assertNull(service.getCurrentItem());
        // Stop clears the prepared state and the current item, and takes the service out of the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        Playlist list = screenPlaylist(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(STREAM, service.getCurrentItem().uri);
        // The remote entry plays as a stream, while the asset at index 0 does not.
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void aRemoteTrackWithAnOfflineCopyPlaysFromTheFile() throws Exception {
        File copy = File.createTempFile("tone", ".wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheMap cache = new AudioCacheMap();
        // Maps STREAM to a temporary file, registered under the shared cache name so the service
        // finds the offline copy.
        cache.setPath(STREAM, copy.getPath());
        cache.setDownloaded(STREAM, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void aPlayRequestWithoutATrackPlaysTheStartIndex() {
        service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
        service.startIndex = 1;
        // A track index of -1 falls back to startIndex, which is 1 here, the stream.
        send(service.getPlayAction(), -1);
        assertEquals(STREAM, service.getCurrentItem().uri);
    }

    @Test
    public void endOfTheLastTrackStopsOrWrapsAsTheRepeatModeSays() {
        Playlist list = screenPlaylist(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        // The list has four entries. One second finishes track 2 and moves on to track 3, and the
        // next second ends the list with repeat OFF.
        idle(1000);
        assertEquals(3, list.getCurrentIndex());
        takeEvents();
        idle(1000);
        assertEquals(List.of("Stopped"), takeEvents());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle(1000);
        // With ALL_TRACKS, the end of track 3 wraps to track 0, so there are two Preparing and
        // Playing pairs.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), takeEvents());
        assertEquals(0, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 0 starts again when it ends.
        idle(1000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledTracksEachPlayOnceBeforePlaybackStops() {
        Playlist list = screenPlaylist(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        List<Integer> played = new ArrayList<Integer>();
        // The current index is sampled once per track second until playback is neither running nor
        // preparing.
        while (service.isPlaying() || service.getState() == AudioService.PlaybackState.Preparing) {
            played.add(list.getCurrentIndex());
            idle(1000);
        }
        // Four samples containing all four indices means each track played exactly once, starting
        // at 2.
        assertEquals(4, played.size());
        assertEquals(2, (int) played.get(0));
        assertTrue(played.containsAll(List.of(0, 1, 2, 3)));
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio543560/playlist_73";
        // No media info was added for missing.wav, so preparing it fails. The expected order is
        // Preparing, then Stopped, then the error text built from the title.
        service.setPlaylist(expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Stopped", "error Unable to play Missing"), takeEvents());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceItArrives() {
        Intent load = new Intent(P + "Audio543560.PlaylistManager.action.LOAD").setClassName(context, P + "Audio543560_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio543560/playlist_73");
        // The service sends this PendingIntent when it has to ask the screen's manager for the
        // playlist.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        // The service stays stopped until the playlist arrives.
        assertTrue(service.isStopped());
        // Not on file, the playlist was expanded anew: the load is asked for once more.
        AudioService.onPlaylistExpanded(screenPlaylist(Playlist.RepeatMode.OFF));
        idle(0);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

        Playlist loaded = screenPlaylist(Playlist.RepeatMode.OFF);
        // The loaded list is handed over and the requested index 1 starts playing.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        // Compared by identity: the service holds the very list it was given.
        assertTrue(service.getPlaylist() == loaded && service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);

        // A reloaded copy of the list it plays replaces it, on the same track.
        Playlist reloaded = screenPlaylist(Playlist.RepeatMode.OFF);
        AudioService.onPlaylistLoaded(reloaded);
        idle(0);
        assertTrue(service.getPlaylist() == reloaded && service.isPlaying());
        // The replacement list takes over the current index 1.
        assertEquals(1, reloaded.getCurrentIndex());
    }

    @Test
    public void aStopWhileThePlaylistIsAwaitedKeepsItFromPlayingOnArrival() {
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio543560/playlist_73");
        // Played without a load intent, then stopped before the list arrives.
        service.onStartCommand(play, 0, 1);
        send(service.getStopAction(), -1);

        AudioService.onPlaylistLoaded(screenPlaylist(Playlist.RepeatMode.OFF));
        idle(0);
        assertTrue(service.isStopped());
    }
}
