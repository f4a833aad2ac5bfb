/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with track data from string-array resources, and saving a playlist to a
 * file. Each step records its progress as a PlaylistStatus in a private SharedPreferences file,
 * which the static readStatus and is… helpers read back from any component. Each outcome goes out
 * as a local broadcast whose EXTRA_STATUS carries the status name. The last loaded or expanded
 * playlist is kept in a static field that the broadcast methods set just before sending, so
 * receivers can fetch it with getLoadedPlaylist. Cancellation arrives on the main thread in
 * onStartCommand and reaches the worker through volatile flags and the current loader or expander.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the loading, expanding and saving of playlists.
 * <p/>
 * Use {@link #createLoadIntent(Context, String)} to create an intent that loads a playlist.
 */
public class Audio543614_PlaylistManager extends IntentService {
	
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.broadcast.ERROR";
	
    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras must name string arrays for ACTION_EXPAND; EXTRA_STATUS appears
     * only in outgoing broadcasts and holds PlaylistStatus.name().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less accepts a stored playlist of any age; when the extra is absent the
     * load uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus mirrors each change to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the SharedPreferences file that holds the status under the STATUS key.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev712412.app984435.Audio543614.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Set from onStartCommand on the main thread and checked by the worker during load and expand.
     */
    private volatile boolean cancelled;


    /**
     * Current loader for a load or save, and current expander; each operation replaces them, and
     * the main thread reaches them here to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance; shared through getLoadedPlaylist and
     * setLoadedPlaylist, updated by the loaded and expanded broadcasts, and read by expand and
     * save.
     */
    private static Playlist loadedPlaylist;

    public Audio543614_PlaylistManager() {
        super("Audio543614_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, which loadPlaylist treats as no age
     * limit, so any stored copy counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543614_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                String enumName = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(enumName);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so these checks work from components that
     * hold no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Adds a trailing dot so callers can build namespaced keys by appending a name.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio543614_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running: the loader is cancelled only when the status is not
     * SAVING, while a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService handles intents one at a time on its worker, so a queued cancel would wait
     * behind the work it should stop; it is acted on here on the main thread instead. The intent
     * still goes to super, which queues it, but onHandleIntent matches no branch for
     * ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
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
                // LOADING is set before the filename is checked; loadPlaylist then replaces it
                // with FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader
                // reports failure.
                setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.HOUR_IN_MILLIS * 24);
                if (filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still discarded and reported as an error with CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation is reported as not loaded, and
                        // EXTRA_STATUS tells receivers why, for example STALE or NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever loadedPlaylist holds; if nothing has been loaded, the request
                // fails with ERROR_EXPANDING and a broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four.
                    int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expandedPlaylist = null;
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test and is then rejected in savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayResID);
                                String[] titles = resources.getStringArray(titlesArrayResID);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResID);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResID);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps it.
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // EXPANDED is set before the broadcast, and a requested save runs after it,
                    // moving status through SAVING to SAVED or ERROR_SAVING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever loadedPlaylist holds, which after an expand is the expanded
        		// playlist.
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		if (loadedPlaylist != null && filename != null && !"".equals(filename)) {
            		savePlaylist(loadedPlaylist, filename);
        		} else {
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
        		}
            }
        }
    }

    /**
     * Loads the playlist stored in filename and returns it only when the stored copy is fresh
     * enough; otherwise returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before the load, so time spent reading does not count toward
                // the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        long ageInMillis = currentTime - playlistStore.timestamp;
                        // Example: with the 24-hour default of 86,400,000 ms and a timestamp 25
                        // hours old, the age is 90,000,000 ms, so the result is STALE. A timestamp
                        // later than now gives a negative age, which is also STALE unless there is
                        // no limit.
                        if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                            playlist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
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
     * Rejects a null playlist or empty filename with ERROR_SAVING and an error broadcast; success
     * ends with SAVED and ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist tbp, String filename) {
        if (tbp == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in playlistStore lets a cancel reach it, while the SAVING
        // status stops onDestroy from cancelling it.
        playlistStore = new Playlist.PlaylistLoader(tbp);
        try {
            playlistStore.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
    }


    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit returns only after the write, so readStatus in a receiver of the
                // following broadcast sees the new status.
                editor.commit();
            }
        }
    }
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before sending so a receiver can fetch it with
            // getLoadedPlaylist; the broadcast carries only the playlist id.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell stale, missing and failed loads apart.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either or
     * both being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

}
