/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Each step also stores a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static query helpers work from any context. A load reads the file
 * through a PlaylistLoader, rejects it if too old, stores it in the static sharedPlaylist and
 * notifies AudioService. Expand builds a new playlist from sharedPlaylist plus four string-array
 * resources and can save it afterwards; save writes sharedPlaylist. Cancel is acted on in
 * onStartCommand on the main thread, where it flags the service and cancels the loader or expander
 * that a worker-thread request is using.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543620_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getPrefix exposes; extra keys use
     * EXTRA_PREFIX instead, which lacks the Audio543620 segment.
     */
    private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.";
    /**
     * Preferences file holding the status under KEY_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543620.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Load, expand and save are handled in onHandleIntent; cancel is acted on in onStartCommand.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static so it outlives any one service instance; replaced after a successful load or expand
     * and read as the input for expand and save.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread change its state while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    // volatile so that onHandleIntent and onStartCommand see the same value.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after a cancel every later load or expand handled by this instance
     * reports a cancellation; save does not check it.
     */
    private volatile boolean cancelled;

    public Audio543620_PlaylistManager() {
        super("Audio543620_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist rejects old files only
     * when the age limit is positive; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543620_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader failed or was
     * cancelled. In the last two cases the status stays LOADING, as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in the field so a cancel arriving mid-load can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result; // Playlist is null.
        }
        try {
            // Captured before the read, so a slow load does not add to the measured age. Example:
            // maxAge 86400000 and a timestamp 172800000 ms before now gives a cacheAge above the
            // limit, so STALE; a timestamp in the future gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()) {
                if (!loader.hasFailed()) {
                    // A positive maximum age rejects playlists that are too old.
                    long cacheAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    // FRESH is set and AudioService notified here, before onHandleIntent checks
                    // for cancellation, so a late cancel can still discard a playlist AudioService
                    // already saw.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Tell AudioService about this playlist.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; a
            // missing file becomes NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted value, so it needs no running service; it returns UNKNOWN when nothing
     * was ever stored, and valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist that the next expand or save will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; only a save without exceptions broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Always replace the loader's playlist with the parameter playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;  // Playlist isn't saved.
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);   // Playlist isn't saved.
    }

    /**
     * The field feeds broadcasts and onDestroy; the stored copy feeds the static helpers, so both
     * must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager .sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that usually follows.
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field, so callers set the failure status first; receivers
     * use it to tell, say, CANCELLED_LOADING from ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers see only the latest stored step; an expand with save moves through EXPANDING,
     * EXPANDED, SAVING and then SAVED or ERROR_SAVING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this, which holds because onCreate runs before
        // onStartCommand and onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the PlaylistLoader if onDestroy() is called while saving.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                // Marks a running or pending loader cancelled; onHandleIntent sees this through
                // isCancelled after the load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander if it is still working.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread handles queued intents one at a time, so two loads or saves never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file is read, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is an error at once, without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    // Playlist is null if we do not load it.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a loaded playlist. A cancelled expander left from an
                    // earlier expand in this instance also makes this load report
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast, so a receiver calling
                            // getSharedPlaylist gets the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra shows why: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = sharedPlaylist;
                // Expansion needs a playlist already loaded or set through setSharedPlaylist.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String savedPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int tracktypesResId = 0;
                if (oldPlaylist != null) {
                    savedPlaylistId = oldPlaylist.id;
                    // Absent extras default to 0, but all four ids must name string-array
                    // resources, because getStringArray below throws Resources.NotFoundException
                    // for an id it cannot find.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                }
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename can still enable saving;
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before this point stops the expand before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so cancel and onDestroy can reach it; the new
                        // playlist keeps the old id and title.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descr = res.getStringArray(descrResId);
                            final String[] tracktypes = res.getStringArray(tracktypesResId);
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.link = oldPlaylist.link;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            // The four arrays are passed in this order: files, titles,
                            // descriptions, track types.
                            newPlaylist = expander.expand(files, titles, descr, tracktypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell AudioService about the playlist that was expanded.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast, so listeners get
                    // PLAYLIST_EXPANDED before any save outcome.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null sharedPlaylist, savePlaylist ends in ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach a load or expand the
     * worker is still processing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Read by onHandleIntent at its cancellation checks.
                cancelled = true;
                // Stop the loader.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop the expander.
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a loader or expander
                // that is still pending.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
