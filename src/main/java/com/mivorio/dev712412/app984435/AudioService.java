/*
 * Plays a Playlist held by the service through MediaPlayer, driven by start intents and by static
 * hooks that playlist managers call. A PLAY for a playlist the service does not hold records it as
 * awaited and fires its load intent; onPlaylistLoaded later adopts it and plays the awaited track.
 * prepare always releases the old player and builds a new one, with the source taken from assets,
 * the shared cache or the uri. The player callbacks then carry the cycle on: onPrepared starts
 * playback, onCompletion advances and onError fails. Every state change passes through setState,
 * which broadcasts it and keeps the notification in step.
 */
package com.mivorio.dev712412.app984435;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. Screens bind it (action START), hand it their
 * playlist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back through
 * local broadcasts and shows a notification while it plays. At the end of a track it moves on as
 * the playlist's shuffle and repeat modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepare until onPrepared. Stopped is also the state after a failure.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev712412.app984435.audio.action.";
    private static final String EXTRA = "com.mivorio.dev712412.app984435.extra.";
    private static final String BROADCAST = "com.mivorio.dev712412.app984435.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, reached by the playlist managers through the static hooks. */
    private static AudioService instance;

    /** The track a PLAY request plays when its TRACK_INDEX names no track of the playlist. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, getPosition and seekTo
     * check it, so they never reach a player that is unprepared or null.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Kept from the last bind or start intent that carried it. It goes back out in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A PLAY request named a playlist the service did not hold: while autoPlay is set, that
     * playlist's track plays once the playlist arrives through onPlaylistLoaded.
     */
    private boolean autoPlay;
    /**
     * The awaited playlist id, the track to play from it, and the PendingIntent that asks a
     * manager to load it. These mean something only while autoPlay is set.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private PendingIntent awaitedLoadIntent;

    /**
     * Called by a playlist manager with a playlist it has just loaded. The running service adopts
     * it when it awaits that playlist, and then plays the awaited track, or when it holds another
     * instance of the same playlist, whose current track it keeps.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) return;
        // Posting to the main looper lets managers call from any thread, while the service's
        // fields are only touched on the main thread, where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) instance.adoptPlaylist(loaded);
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded anew, before the new one
     * is handed out. When the running service awaits that playlist, it was not on file; the
     * service asks for the load once more, which finds the expanded playlist once it is saved.
     */
    public static void onPlaylistExpanded(final Playlist seed) {
        if (seed == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && seed.id != null && seed.id.equals(service.awaitedPlaylistId)) {
                    // The intent is cleared before it is sent again, so each expansion asks for at
                    // most one reload.
                    PendingIntent loadIntent = service.awaitedLoadIntent;
                    service.awaitedLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    private void adoptPlaylist(Playlist loaded) {
        // The awaited load arrives: the wait ends and awaitedTrackIndex plays. If that index is
        // out of range, play falls back to startIndex.
        if (autoPlay && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            autoPlay = false;
            awaitedLoadIntent = null;
            setPlaylist(loaded);
            play(awaitedTrackIndex);
        }
        else if (loaded.isSamePlaylist(playlist) && !loaded.isIdentical(playlist)) {
            // Another, non-identical instance of the held playlist. The track now loaded, or the
            // old current track when none is loaded, is looked up in the new copy. For example, if
            // it sits at index 4 there, index 4 becomes current, so swapping playlists does not
            // change what plays next.
            int index = loaded.indexOf(currentItem != null ? currentItem : playlist.getCurrentItem());
            if (index != -1) loaded.setCurrentIndex(index);
            setPlaylist(loaded);
        }
    }

    private void sendLoadIntent(PendingIntent loadIntent) {
        if (loadIntent == null) return;
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the playlist, so the wait is given up.
            autoPlay = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Defaults to the current value, so a bind without the extra keeps the earlier player
        // type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Only an id that differs from the held playlist starts a load. A PLAY with no id, or
            // with the held playlist's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = trackIndex;
                awaitedLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                sendLoadIntent(awaitedLoadIntent);
            }
            else {
                play(trackIndex);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            // Cleared so that a playlist arriving later does not start playback after a stop.
            autoPlay = false;
            stop();
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The playlist moves its current index. playCurrent then prepares that track from
                // scratch, or stops when there is none.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Clears the hook only if it still points here, so a newer instance created before this
        // one is destroyed keeps it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist awaited by a PLAY request still plays once it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track playing or prepared, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes from the network rather than from the app or a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns 0 until onPrepared has run, because only a prepared player reports duration and
        // position.
        return prepared ? player.getDuration() : 0;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int millis) {
        if (prepared) player.seekTo(millis);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /**
     * Plays the track at index, or at startIndex when index names none. The track already loaded
     * goes on where it is (a paused one resumes).
     */
    private void play(int index) {
        if (playlist == null) return;
        // For example, a PLAY whose TRACK_INDEX is missing gets the default -1 and plays the track
        // at startIndex.
        if (!playlist.isValidIndex(index)) index = startIndex;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // Compared by uri. A PLAY for the track already loaded does not restart it: a playing
        // track keeps playing, a paused one resumes, and one still preparing is left to finish.
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** Plays the playlist's current track; stops when it has none. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Releasing first also resets prepared and streaming before the new source is set.
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Screens hear of the new track before it is ready, while the state is still the old one.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing goes out before the source is opened, so a failure just below moves straight
        // from Preparing to Stopped.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                // Asset uris are relative to the playlist folder. Folder "rock" and uri "a.mp3"
                // open "rock/a.mp3"; with no folder the uri is used as it is.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
                streaming = false;
            }
            else {
                // A complete copy in the shared cache is played from disk instead of the uri.
                File cached = findCachedFile(item.uri);
                player.setDataSource(cached != null ? cached.getPath() : item.uri);
                // Only a remote uri with no cached copy counts as streaming.
                streaming = cached == null && item.isRemote();
            }
            // Preparation ends in onPrepared, which starts playback, or in onError, which calls
            // fail.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The offline copy of a track in the screens' shared audio cache, or null when it has none. */
    static File findCachedFile(String uri) {
        // A uri gets a file only when the map marks it cached and the path names an existing file.
        // Otherwise the caller falls back to the uri itself.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || !cache.isCached(uri)) return null;
        File file = new File(cache.getPath(uri));
        return file.isFile() ? file : null;
    }

    private void pause() {
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service. While screens are still bound, it lives on until they
        // unbind.
        stopSelf();
    }

    /** Ends the track that cannot be played and says so. */
    private void fail() {
        // The error message names the failed track with the now-playing text set in prepare.
        String text = nowPlayingText;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_unable_to_play, text)));
        stopSelf();
    }

    /**
     * With no player, only the flags are reset, so calling this twice does nothing more.
     */
    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // mp is always the current player, since each prepare builds a new one and releases the
        // old. Playback starts as soon as it is ready.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track has ended: the next one in play order follows, if the repeat mode gives one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When there is no playlist, or advancing leaves no current item, playCurrent stops the
        // service.
        if (playlist != null) playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position reached after the seek completes.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Every change passes through here, so the broadcasts and the notification always follow
        // the state.
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Playing keeps the service in the foreground with a notification that reopens the playlist's
     * screen; a pause leaves the notification, a stop removes it.
     */
    private void updateNotification() {
        // Preparing changes nothing, so an existing notification stays until playback starts.
        if (state == PlaybackState.Playing) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false);
            if (playlist != null) {
                Intent screen = new Intent().setClassName(this, playlist.title);
                screen.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
            }
            Notification notification = builder.build();
            // Each Playing state calls startForeground again, replacing the notification with the
            // current title.
            startForeground(R.id.playback_notification, notification);
        }
        else if (state == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification on screen.
            stopForeground(false);
        }
        else if (state == PlaybackState.Stopped) {
            stopForeground(true);
            // The explicit cancel also removes a notification that a pause left behind.
            notificationManager.cancel(R.id.playback_notification);
        }
    }
}
