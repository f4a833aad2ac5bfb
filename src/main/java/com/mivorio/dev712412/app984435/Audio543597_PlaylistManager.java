/*
 * A background service loads, expands and saves a shared playlist, and reports each outcome as a
 * local broadcast. Requests arrive as intents carrying a LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent handles them one at a time on a worker thread, while CANCEL is caught in
 * onStartCommand on the main thread so it can flag work that is already running. The playlist from
 * a load or an expansion is kept in a static field that other classes reach through static
 * accessors. Each change of the manager's status goes through setStatus, which also writes the
 * status name to private SharedPreferences so other components can query progress through
 * readStatus and the is… helpers.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543597_PlaylistManager extends IntentService {

    /**
     * The status is written under the key "STATUS" in this preferences file, and readStatus opens
     * the same file, so the name and key must stay in step on both sides.
     */
    private static final String SHARED_PREFS_NAME        = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager";

    private static final String ACTION_LOAD   = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR               = "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                  = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It applies only when a LOAD
     * intent has no max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance: a playlist loaded in one run is still
     * there for a later EXPAND or SAVE, and for getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these fields and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader   fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by the same instance
     * reports cancellation.
     */
    private volatile boolean                   cancelled;
    private          LocalBroadcastManager     broadcastManager;
    private volatile PlaylistStatus            status            = PlaylistStatus.UNKNOWN;

    public Audio543597_PlaylistManager() {
        super("Audio543597_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio543597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.mivorio.dev712412.app984435.Audio543597.PlaylistManager.";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every send… method uses this manager, so no broadcast can be sent before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress, shown by SAVING status, is left to finish so the file write is not
        // cut off. A load is cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isRunning() || fileHandler.isPending()) ) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent takes intents one after another, so a
        // cancel queued there would only run after the current load or expansion had finished. The
        // intent is still passed to super and queued, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                long         maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename is reported as ERROR_LOADING without any attempt to
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and takes priority over its
                    // result, so a playlist read just before the cancel is dropped. The expander
                    // check also counts a cancelled expansion left over from an earlier EXPAND in
                    // this instance.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        // sendPlaylistLoaded also makes this playlist the current one.
                        sendPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
                        // failure.
                        sendPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist     = currentPlaylist;
                // Expansion works on the current static playlist, so a load or setCurrentPlaylist
                // must have supplied one first.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource ids default to 0, so callers must supply every one of them for
                // the getStringArray calls below.
                final int    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving after expansion is only requested when the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it, and the local copy is used for the rest of the work.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        final Playlist.PlaylistExpander curExpander = expander;
                        if (curExpander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypeArray = res.getStringArray(trackTypesResID);
                            // The expander's constructor takes only the id and title, so the
                            // remaining metadata is copied over from the source playlist.
                            curExpander.author = playlist.author;
                            curExpander.description = playlist.description;
                            curExpander.imageUrl = playlist.imageUrl;
                            curExpander.link = playlist.link;
                            expandedPlaylist = curExpander.expand(files, titles, descriptions, trackTypeArray)
                                    .build();
                        }
                    }
                }
                // As with loading, a cancellation during expand wins over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the broadcast and
                    // currentPlaylist receive the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    sendPlaylistExpanded(expandedPlaylist);
                    // The save runs only after the expanded broadcast has been sent, so receivers
                    // learn of the expansion before the write finishes.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist     = currentPlaylist;
                final String   filename     = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, or a null or empty filename, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* handled in onStartCommand */
            }
        }
    }


    /**
     * Stores a new loader in fileHandler so it can be cancelled from the main thread, then reads
     * the file. A cancelled or failed read returns null without changing the status. A fresh
     * result sets FRESH and returns the playlist; a stale one sets STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    return null;
                }
                final long elapsedTime = now - fileHandler.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                // elapsed is greater than maxAge, so the status becomes STALE and null is
                // returned. A timestamp in the future (negative elapsed) is also stale, and maxAge
                // 0 or below skips the check entirely.
                if (maxAgeMillis > 0
                        && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileHandler.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Wraps the playlist in a new loader that replaces fileHandler; together with SAVING status,
     * this keeps onDestroy from cancelling the write. Only a successful save returns early, and
     * every other path falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }


    /**
     * The status is kept in the field for this instance's broadcasts and persisted for readers
     * outside it. commit writes synchronously, so the stored status is already current when the
     * following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePlaylistManagerStatus("STATUS", status);
    }



    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before the broadcast so that receivers calling getCurrentPlaylist get the
            // new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    private void sendPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void sendPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are optional and added only when not null; the status name is
     * always included.
     */
    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    private void savePlaylistManagerStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name must match a
     * PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context
                .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            final String statusName = sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }


    /**
     * Installs the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component. They report the last status written even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
