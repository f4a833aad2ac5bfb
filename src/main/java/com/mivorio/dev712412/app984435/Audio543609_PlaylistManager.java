/*
 * Runs playlist load, expand and save jobs on the background worker thread of an Android
 * IntentService and reports each outcome as a local broadcast inside the app. Each job updates a
 * status that is held in a volatile field and also persisted to SharedPreferences, so other
 * components can poll it through the static query helpers. The finished playlist is kept in one
 * static slot: a load fills it, an expand reads it and replaces it, and a save writes out whatever
 * it holds. A cancel request is handled at once on the main thread in onStartCommand, by flagging
 * the instance and cancelling the active loader or expander while the worker may still be busy.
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

public class Audio543609_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.SAVE";

    /**
     * Intent extra keys. The FILENAME, PLAYLIST_ID and STATUS keys are also used on the outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the SharedPreferences file that holds the persisted status under STATUS_KEY, and is
     * the prefix of the broadcast action strings below.
     */
    public static final String broadcastPreferencesName = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.ERROR";
    
    public static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile. The loader field also holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status given to setStatus; its name is put into error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio543609_PlaylistManager() {
        super("Audio543609_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so a cached file
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio543609_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the status preferences name with a trailing dot appended, for example
     * "...PlaylistManager.".
     */
    public static String getPreferencesName() {
        return broadcastPreferencesName + '.';
    }

    /**
     * Reads the status persisted by saveStatus and turns the stored enum name back into a
     * PlaylistStatus. It falls back to UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                broadcastPreferencesName, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each helper below reads the persisted status again on every call rather than a cached value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, because savePlaylist reuses the same field for
        // the save; otherwise a pending or running load is marked cancelled directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load a saved or cached playlist.
     *
     * @param filename The local filename to use to load the playlist.
     * @param maxAgeMillis The maximum age in milliseconds that a cached playlist can be.
     *                 If this is 0 or less the age check will be skipped.
     *                 If the age is exceeded then the playlist is considered stale.
     * @return The loaded playlist. May be null if the playlist could not be loaded.
     *                 Failure will be broadcast if playlist is null or stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so time spent loading is not counted toward the
                // playlist's age.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Playlist is freshly loaded, process it...
                    long ageMillis = startMillis - loader.timestamp;
                    // Age is start time minus the loader's timestamp. For example, a start of
                    // 10,000 and a timestamp of 4,000 give an age of 6,000; with a max of 5,000
                    // the playlist is STALE and null is returned. A negative age also counts as
                    // stale unless the check is skipped.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is stale, don't process it...
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // If playlist was cancelled return a null one.
            } catch (FileNotFoundException e) {
                // A cancelled or failed load that throws nothing sets no status here, so the
                // status keeps its prior value, LOADING when called from onHandleIntent.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save yields SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The error broadcast carries the ERROR_SAVING status name and the filename when it is
        // non-null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persisting each change lets views that are not bound to this service read the state through
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Saving status to persistence so that the view can see status.
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences statusPrefs = getSharedPreferences(broadcastPreferencesName, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // of the job runs.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the failure kind apart by the status name in EXTRA_STATUS. Filename and
     * playlist id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time in arrival order, so a
     * load, an expand and a save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
                    // even though loadPlaylist also returned null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Playlist was freshly loaded so send a broadcast.
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached for a stale, missing, unreadable or silently failed load;
                        // EXTRA_STATUS tells which one.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist currently held in the static slot. With none
                // held it fails at once with ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                boolean saved = false;
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // String-array resource ids for the track files, titles, descriptions and
                    // types that are passed to the expander.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check too, and savePlaylist then reports
                    // ERROR_SAVING after a successful expansion.
                    if (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saved = true;
                    }
                    // Catches a cancel that arrived before expansion began; the job then ends
                    // without building an expander.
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
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playlist-level metadata so the expanded playlist
                                // keeps the source playlist's author, image, description and link.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is seen through the expander's own state
                    // rather than the cancelled flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order on success: the status becomes EXPANDED, AudioService is told, the
                        // static slot is replaced, the broadcast goes out, then the optional save
                        // runs. A save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Playlist was freshly expanded so send a broadcast.
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the source playlist, so a later ACTION_SAVE or
                            // ACTION_EXPAND works on the expanded one.
                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (saved) {
                            savePlaylist(expandedPlaylist, expandedFilename);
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
                // Saves whatever playlist the static slot holds. When it is empty, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, not the worker, so the cancel reaches a job that is still in
        // progress instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop once the cancel flags are set.
            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
