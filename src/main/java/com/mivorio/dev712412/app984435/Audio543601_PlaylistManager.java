/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded both in the volatile status field and in shared preferences, and results
 * are announced through local broadcasts. A loaded or expanded playlist is handed to other
 * components through the static loadedPlaylist field, while the intents carry only its id and
 * filename. Expanding builds a new playlist from four string-array resources plus the current
 * playlist's properties, and it can chain into a save. Cancel requests skip the queue in
 * onStartCommand: they set a flag and cancel the running loader or expander.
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

/**
 * Load, expand, save and cache playlists
 */
public class Audio543601_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.";
    /**
     * Preferences file shared by setStatus and the static readStatus, so other components can see
     * the last status without binding to this service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543601.PlaylistManager.broadcast.ERROR";

    // Extras use a prefix without the "Audio543601" part
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent always sets this to 0, which turns off the age check; when the extra is
     * absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Tracks any currently loading or saving playlist file */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Tracks any currently expanding playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Status of playlist loading, expanding, saving */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlists being managed are transferred via a static field. */
    private static Playlist loadedPlaylist;

    /** Used to broadcast events */
	private LocalBroadcastManager broadcastManager;

    /** Set when a cancel request arrives. */
 	private volatile boolean cancelled;

	public Audio543601_PlaylistManager() {
        super("Audio543601_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist
     * @param context Context for the intent
     * @param filename Name of file to load
     * @return Intent with service operation and file load parameters
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service class, so it is delivered here whatever other
        // receivers exist for the action string.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio543601_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist in the background.
     *
     * @param filename Name of playlist file to load
     * @param maxAgeMillis Only return a playlist if it is younger than this (no limit if 0 or less).
     * @return Loaded playlist or null if it is too old or there's an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the load succeeds and passes the age check; cancelled or
        // failed loads return null and leave the status at whatever was last set (LOADING when
        // called from onHandleIntent).
        Playlist playlist = null;

        // Held in a field rather than a local so onStartCommand and onDestroy, on the main thread,
        // can mark it cancelled while load runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
            	// Get the timestamp when we started loading and check for the file
            	// being too old if required
                long now = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException, so a missing file is
                // reported as NOT_FOUND, separately from other read errors.
                playlistFile.load(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    // Age is the start time minus the file's stored timestamp, e.g. now 10,000 and
                    // timestamp 4,000 give 6,000, which is fresh under a limit of 86,400,000. A
                    // timestamp later than now gives a negative age, which counts as stale unless
                    // the limit is 0 or less.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    	// Do the playlist loading
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
    		}
    		catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
    		}
        	catch (IOException e) {
        		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }

        return playlist;
    }

    /**
     * The field is set before persisting because the broadcast helpers read status directly, so
     * callers must call this before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String extraName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(extraName, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Read the last operation status from the shared preferences. This may be out of date
     * if the service has been unloaded and hasn't run yet.
     *
     * @param c Context for accessing preferences
     * @return The last operation status
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            retVal = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Stores the playlist in the static field before sending, so a receiver can fetch it with
     * getLoadedPlaylist; only its id travels in the intent. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the current field, so the error reason is whatever setStatus
     * stored just before.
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

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, which can be left at an in-progress value if the
     * service stopped before finishing.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus operationStatus = readStatus(context);
    	return ((operationStatus == PlaylistStatus.LOADING) || (operationStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus operationStatus = readStatus(context);
    	return ((operationStatus == PlaylistStatus.SAVING) || (operationStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs
        // on the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled only when the status is not SAVING, so a save in progress is not
     * marked cancelled; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// Cancel any background process that's running
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle playlist load, expand and save requests
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
                // extra is missing.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that lands after the
                    // file was read still reports CANCELLED_LOADING. This test also looks at an
                    // expander left over from an earlier expand request.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    		(playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                    	broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent intentRetVal = new Intent();
                        intentRetVal.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentRetVal.addCategory(Intent.CATEGORY_DEFAULT);
                        intentRetVal.putExtra(EXTRA_STATUS, status.name());
                        intentRetVal.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentRetVal);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, set by an earlier load, expand or
                // setLoadedPlaylist; savePlaylist reports an error if it is null.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already held in loadedPlaylist, not on a file
                // named in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must name string-array resources. A missing extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If saving is requested, savePlaylist then
                    // ends with ERROR_SAVING instead of writing.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlistExpanded = null;

                    // A cancel that arrived before expansion starts returns at once, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        // Load the resources describing the playlist to be expanded
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand can cancel it while expand
                            // runs on this thread.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the properties of the current playlist to the expander
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                // Add the tracks and take the expanded playlist
                                playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // As with loading, cancellation wins over a built result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlistExpanded);
                        // Save the expanded playlist if requested (which also broadcasts a message)
                        if (save) {
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so after a saved expansion the persisted status is no
                            // longer EXPANDED.
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Success returns early after the saved broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        	// The field is replaced so a cancel during the save reaches this loader, although
        	// onDestroy leaves it alone while the status is SAVING.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
        	if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Handle cancel intents sent separately to make sure they don't get queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel acts while the worker is
        // busy. The intent still goes to super and is queued, where onHandleIntent ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing resets this flag, so any later load handled by the same service instance
                // reports CANCELLED_LOADING, and any later expand returns as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
