/*
 * Loads, expands and saves one playlist on an IntentService worker thread, choosing the step from
 * the action of each incoming intent and reporting each outcome by local broadcast. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * helpers such as getStatus and isLoading can read progress from any ContextWrapper. A successful
 * load stores its result in the static currentPlaylist, and later expand and save intents read it
 * from there, so a load must succeed before either has a playlist to work on. A cancel intent is
 * handled in onStartCommand on the main thread, which marks the running loader and expander
 * cancelled while the worker thread checks them after each step.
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

public class Audio543612_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix, which getActionPrefix hands out to callers.
     */
    private static final String ACTION_BASE = "com.mivorio.dev712412.app984435.Audio543612.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is kept in this preferences file under PREFS_PLAYLIST_STATUS_KEY as the enum
     * constant's name, and getStatus parses it back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543612.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_BASE = "com.mivorio.dev712412.app984435.Audio543612.PlaylistManager.broadcast.";
    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers in the same
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side must see the other's writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this instance: an IntentService stops once its queue
     * drains, and the next instance created for an expand or save still sees it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager mBroadcastManager;

    public Audio543612_PlaylistManager() {
        super("Audio543612_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted; a load intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context ctx,
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio543612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on failure, cancellation, staleness or a missing file, setting STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING to tell them apart. On cancellation or a failure without an
     * exception the status is left unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    playlist = null;
                } else {
                    final long age = now - loader.timestamp;
                    // For example, with a max age of 86400000 and a saved timestamp 90000000 ms
                    // before now, age is 90000000, which exceeds the limit, so the result is
                    // STALE; a timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0L
                            && (age < 0L
                                    || age > maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the preferences rather than the instance field, so callers without a reference to the
     * running service can still see progress. Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREFS_PLAYLIST_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_PLAYLIST_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true for the
     * whole expand step.
     */
    static boolean isLoading(final ContextWrapper ctxWrapper) {
        final PlaylistStatus stat = getStatus(ctxWrapper);
        return stat == PlaylistStatus.LOADING ||
                stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctxWrapper) {
        final PlaylistStatus stat = getStatus(ctxWrapper);
        return stat == PlaylistStatus.SAVING ||
                stat == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVING and writes the playlist through a loader built from it. A null playlist or a
     * null or empty filename goes straight to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(final Playlist p,
            final String filename) {
        boolean saved = false;
        if (p != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    if (false) throw new IOException();
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // The flag ensures each call ends in exactly one broadcast: the saved broadcast on
        // success, or the error broadcast otherwise.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are updated together. commit writes synchronously, so getStatus already returns
     * the new value once this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_PLAYLIST_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key,
            final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The error carries the status from the field, so callers set the failing status first to have
     * it reported; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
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
        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created here, before any intent is handled, since every broadcast in
        // onHandleIntent and the helpers goes through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is allowed to finish; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                (loader != null &&
                (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: status goes to LOADING first so observers see progress while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails the load at once with ERROR_LOADING, without
                // touching the loader.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, so a cancel that arrives during loading
                    // overrides whatever result was produced and reports CANCELLED_LOADING. An
                    // expander left cancelled by an earlier expand in this same instance also ends
                    // up here.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            ||
                            (expander != null
                                    && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // The not-loaded broadcast carries the status, which lets receivers tell
                    // STALE, NOT_FOUND and ERROR_LOADING apart, or see LOADING when the loader
                    // failed without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand path: works on the playlist left by the last successful load; if there is
                // none, ERROR_EXPANDING is broadcast with neither filename nor id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource ids default to 0 when their extras are absent, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descrResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving only happens when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel that arrived before expansion started ends the step here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, then
                            // gets its description, image, author and link, so the built playlist
                            // keeps that metadata while the four arrays supply the tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descrResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expander.cancel may be called from onStartCommand or onDestroy while expand
                    // runs, so cancellation is checked again once it returns.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified while currentPlaylist still holds the playlist
                        // from before expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so later save intents
                            // write the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save path: writes whatever currentPlaylist holds, which is null if no load or
                // expand has succeeded, giving ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, so a cancel can reach a
     * load or expand that is already running instead of waiting behind it. The loader's state is
     * set directly and the expander is cancelled, then the service is asked to stop; the intent is
     * still passed to super.
     */
    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
