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

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Status is also written to SharedPreferences, so the static getters can read it from other
 * components.
 */
public class Audio543577_PlaylistManager extends IntentService {

    /*  Playlist manager controls the loading, expansion and saving of playlists.
    *   There is only ever one playlist loaded/expanded/saved at any time.
    *
    *   Once in memory the playlist may be expanded from the track files, titles, descriptions
    *   and types given as resource arrays. Expansion does not change the playlist stored on the
    *   device, changes are just made to the in-memory copy of the playlist. Optionally the
    *   resulting expanded playlist may be saved to storage.
     */

    private static final String NAMESPACE = "com.mivorio.dev712412.app984435.";

    // Extra use with intents:
    private static final String EXTRA_FILENAME = NAMESPACE + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = NAMESPACE + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = NAMESPACE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = NAMESPACE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = NAMESPACE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = NAMESPACE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = NAMESPACE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = NAMESPACE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = NAMESPACE + "PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions:
    private static final String BROADCAST_ERROR = NAMESPACE + "Audio543577.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + "Audio543577.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + "Audio543577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + "Audio543577.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + "Audio543577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance. It is assigned before each LOADED or EXPANDED
     * broadcast, so receivers can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL, it stays true for this instance, so every later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Common prefix of the action and broadcast names, e.g. prefix + "broadcast.ERROR" equals
     * BROADCAST_ERROR and prefix + "action.LOAD" is the LOAD action.
     */
    public static String getPackagePrefix() {
        return NAMESPACE + "Audio543577.PlaylistManager.";
    }

    public Audio543577_PlaylistManager() {
        super("Audio543577_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(NAMESPACE + "Audio543577.PlaylistManager.action.LOAD", null, context, Audio543577_PlaylistManager.class);
        intent.putExtra(NAMESPACE + "PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check. Without this extra, onHandleIntent falls back to 86400000 ms
        // (24 h).
        intent.putExtra(NAMESPACE + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the playlist from the specified file. The current playlist is not
     * cleared or deleted until the new playlist is returned.
     *
     * @param filename the file to be read
     * @param maxAgeMilliseconds the maximum age of the stored playlist, or 0 for any age
     *
     * @return a new playlist or null if the playlist wasn't loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // timestamp used for checking age:
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel or failure without an exception, status is left as the caller set it
                // (LOADING) and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = now - loader.timestamp;
                    // Only checked when a max age is given. A negative age means the stored
                    // timestamp is in the future and also counts as stale. E.g. max 86400000,
                    // saved 90000000 ms ago gives STALE and null.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        // playlist already saved, but too old:
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs before onHandleIntent stores the playlist in currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Reads the status of the playlist from SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that putStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(NAMESPACE + "Audio543577.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves the specified playlist to the given file.
     *
     * @param playlist the playlist object to be saved
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets onDestroy and CANCEL see the saver. onDestroy leaves
            // it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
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
        // The broadcast carries status ERROR_SAVING, and the filename may be null here.
        broadcastError(filename, null);
    }

    /**
     * Writes the status of the playlist to SharedPreferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status for its STATUS extra.
        this.status = status;
        putStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING also counts as loading, since expansion replaces the in-memory playlist.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Notifies any listeners that the save was successful.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(NAMESPACE+"Audio543577.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Notifies any listeners of any failures.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);    
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((NAMESPACE + "Audio543577.PlaylistManager.action.LOAD").equals(action)) {

                // Set a "loading" status, allowing other users to wait for this operation to complete:
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
                // passes 0 for any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // load the playlist:
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // check if loading was cancelled
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // report errors:
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // otherwise playlist was loaded OK

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // store, so that broadcast receivers can access it:
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader failed or was cancelled without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // report errors:
                    broadcastError(filename, null);
                }
            } else if ((NAMESPACE + "Audio543577.PlaylistManager.action.EXPAND").equals(action)) {

                // Set a "expanding" status, allowing other users to wait for this operation to complete:
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last LOAD or EXPAND stored, and fails
                // if none has been stored yet.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // report errors:
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing resource extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int fileTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // report errors:
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    // need resources:
                    if (res != null) {
                        // we must have a non-null PlaylistExpander:
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {

                            // Get an array of file names from a resource array
                            final String[] filenames = res.getStringArray(filesResource);
                            // Get an array of track titles from a resource array
                            final String[] tracktTitles = res.getStringArray(titlesResource);
                            // Get an array of track descriptions from a resource array
                            final String[] trackDescriptions = res.getStringArray(descriptionsResource);
                            // Get an array of track types from a resource array
                            final String[] fileTypes = res.getStringArray(fileTypesResource);

                            // copy the settings of the original playlist
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;

                            // expand the playlist:
                            expandedPlaylist = expander.expand(filenames, tracktTitles, trackDescriptions, fileTypes).build();
                        }
                    }
                }

                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // report errors:
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // otherwise playlist was expanded OK
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // store, so that broadcast receivers can access it:
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // only save the newly expanded playlist when requested:
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // report errors:
                    broadcastError(null, playlistId);
                }

            } else if ((NAMESPACE + "Audio543577.PlaylistManager.action.SAVE").equals(action)) {
                // save the current playlist:
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((NAMESPACE + "Audio543577.PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when all tasks have finished being executed in onHandleIntent, so the service
     * can terminate
     */
    @Override
    public void onDestroy() {

        // A loader that is saving is not interrupted, so a save in progress can finish writing.
        // The expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            // interrupt any active loading task:
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // interrupt any active expanding task:
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before queuing, so these steps reach a worker
            // that is still busy with an earlier intent.
            if ((NAMESPACE + "Audio543577.PlaylistManager.action.CANCEL").equals(action)) {
                // need to set cancelled flag now, to take effect even while getting to onHandleIntent
                // (queuing the Service for each request as needed):
                cancelled = true;
                // interrupt any active tasks now:
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any task still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
