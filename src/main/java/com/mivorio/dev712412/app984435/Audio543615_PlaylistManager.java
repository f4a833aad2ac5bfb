/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. ACTION_LOAD reads a saved playlist through
 * PlaylistLoader, checks its age and keeps it in the static loadedPlaylist. ACTION_EXPAND rebuilds
 * that playlist from four string-array resources with PlaylistExpander and can save the result,
 * while ACTION_SAVE writes loadedPlaylist to a file. Each status change is kept both in a field
 * and in shared preferences, so other components can query progress through the static readStatus
 * helpers. ACTION_CANCEL is acted on in onStartCommand, on the main thread, by flagging the worker
 * and cancelling whichever loader or expander is in flight.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app984435.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app984435.Playlist.PlaylistLoader;
import com.mivorio.dev712412.app984435.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543615_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY; KEY_PREFIX is
     * built from it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager";
    private static final String KEY_PREFIX = PREFS_NAME + '.';
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * These four fields are volatile because the main thread reads and changes them in
     * onStartCommand and onDestroy while the worker thread assigns them in onHandleIntent.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and checked by the worker after loading and before expanding;
     * nothing in this class sets it back to false, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast below goes through it,
     * so delivery stays inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum accepted age of a saved playlist in milliseconds; onHandleIntent uses one day when
     * it is absent, and zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist; it holds the last playlist loaded or expanded here.
     */
    private static Playlist loadedPlaylist;

    public Audio543615_PlaylistManager() {
        super("Audio543615_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader field holds the saving loader, so it is left
        // alone and the write can finish; an expander in flight is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        
        // The cancel intent is still handed to IntentService and queued; onHandleIntent reaches it
        // later and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is validated, so isLoadingOrExpanding reports true
                // as soon as the worker starts this request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours; createLoadIntent sends 0 instead,
                // which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || 
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                        // The status names why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already placed by a successful load or by
                // setLoadedPlaylist; without one it reports ERROR_EXPANDING.
                final Playlist playlistToExpand = getLoadedPlaylist();
                
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    
                    // A missing id falls back to 0, and Resources.getStringArray throws for an id
                    // of 0, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // is attempted and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so ACTION_CANCEL and onDestroy can cancel it
                                // from the main thread while expand runs.
                                expander = new PlaylistExpander(playlistToExpand.id,
                                                                        playlistToExpand.title);
                                
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
        
                                    // Metadata is copied from the loaded playlist so the rebuilt
                                    // playlist keeps it; only the track list comes from the
                                    // resource arrays.
                                    expander.description = playlistToExpand.description;
                                    expander.link = playlistToExpand.link;
                                    expander.author = playlistToExpand.author;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // A cancel during expansion wins over any result, so a partly built playlist
                    // is never published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE or getLoadedPlaylist call works on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or the error, and the status moves on through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before validation; savePlaylist turns it into ERROR_SAVING when
                // nothing is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the saved
     * copy is young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlistLoaded = null;
        
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // The time is taken before loading, so a slow read does not add to the measured age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                
                // A non-positive max age accepts a saved playlist of any age.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    playlistLoaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlistLoaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlistLoaded;
    }

    /**
     * Saves only when both a playlist and a non-empty filename are given, and on success sets
     * SAVED and broadcasts the filename; any other outcome, including an IOException, becomes
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        boolean success = false;
        
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and because status is SAVING, onDestroy leaves
            // this loader running.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // A null filename is left out of the error broadcast, because broadcastError adds only
        // non-null values.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String loadedOrExpandedPlaylistId) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (loadedOrExpandedPlaylistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, loadedOrExpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory status for this service and persists it; commit writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status instead of the field, so it works from any component without a
     * running service instance, and returns UNKNOWN when nothing was ever saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            // valueOf throws for a string that is not a PlaylistStatus name; setStatus always
            // stores name(), which keeps stored values valid.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while a save or an expansion is recorded as in progress.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a load or an expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Sets the maximum age to 0, so a load started through this intent accepts a saved playlist of
     * any age and never reports STALE.
     */
    static Intent createLoadIntent(final Context appContext, final String filename) {
        final Intent intent = new Intent(Audio543615_PlaylistManager.ACTION_LOAD, null, appContext,
                Audio543615_PlaylistManager.class);
        intent.putExtra(Audio543615_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio543615_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
}
