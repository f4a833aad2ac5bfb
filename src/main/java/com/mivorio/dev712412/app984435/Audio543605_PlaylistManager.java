/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each step
 * records its progress as a PlaylistStatus, kept both in a volatile field and in private shared
 * preferences, so the static getStatus helpers can read it from other components without a service
 * instance. A loaded or expanded playlist is held in a static field that the expand and save
 * actions read, so expanding needs an earlier successful load or a setCurrentPlaylist call. Cancel
 * requests are caught in onStartCommand on the main thread and flag the running loader or
 * expander.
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

public class Audio543605_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted STATUS value; saveStatus writes it and getStatus
     * reads it under this name, so changing it hides the previously stored status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance; IntentService stops itself once its queue
     * drains, and the instance created for the next intent still sees this playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy set these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so within this instance every later load or expand
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN in each new instance, while the persisted value keeps the last state
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio543605_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super(Audio543605_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only when the loader neither failed nor was cancelled and the
     * playlist is not too old; otherwise it returns null with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING after a cancel or a failure that threw nothing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long timeUtcMillisecs = System.currentTimeMillis();
                loader.load(Audio543605_PlaylistManager.this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillisecs = timeUtcMillisecs - loader.timestamp;
                    // Example: with a maximum of 86400000 (24 hours) and a playlist saved 25 hours
                    // earlier, the age is 90000000, which exceeds it, so the result is STALE; a
                    // negative age means the saved timestamp lies in the future and is also
                    // treated as stale. A maximum of 0 or less skips both tests.
                    if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = loader.getPlaylist(Audio543605_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }                
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than an instance field, so callers outside the service see
     * the last value written; returns UNKNOWN when nothing is stored yet. valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty file name with ERROR_SAVING and an error broadcast;
     * otherwise it writes through a loader that wraps the playlist and broadcasts either
     * PLAYLIST_SAVED or the error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING while this loader runs, which is the one case in which onDestroy
            // leaves the loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio543605_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated first so that broadcastError and the not-loaded broadcast, which read
     * it, carry the new value; the value is then persisted for getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so setStatus must be called before this; the file
     * name and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are sent only from onHandleIntent, which runs after onCreate, so the
        // broadcaster is always set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is flagged cancelled when the service is destroyed, but not while status
        // is SAVING, so a save in progress keeps running.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always puts 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING and leaves the current
                    // playlist unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Playlist loaded.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Stale, not found or failed to load.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource; 0 means the extra was absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a non-empty file name; a null name
                    // passes this test and then ends in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the playlist.
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request before any arrays
                    // are read or anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // Copies the loaded playlist's metadata onto the expander before
                                // expand and build run.
                                Playlist.PlaylistExpander e = expander;
                                e.description = playlist.description;
                                e.link = playlist.link;
                                e.author = playlist.author;
                                e.imageUrl = playlist.imageUrl;
                                // Example: the four arrays are passed in files, titles,
                                // descriptions, types order, matching the four resource id extras
                                // read above.
                                expandedPlaylist = e.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // See if the expand was cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {     
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so a later save or expand works
                                // on the expanded version.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // Runs within the same request, so status moves from EXPANDED to
                                // SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist was last loaded, expanded or set; when there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf leads to onDestroy, which flags the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
