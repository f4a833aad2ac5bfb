/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a PlaylistStatus in shared preferences and announces each result through
 * local broadcasts. Callers start the service with an action intent, and onHandleIntent dispatches
 * on that action: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, while expansion
 * builds a new playlist from string-array resources with a Playlist.PlaylistExpander. The playlist
 * most recently loaded or expanded is held in a static field that every instance shares and that
 * getPlaylist returns. Status changes go through setStatus so the static readStatus helpers can
 * see them from other components, and a CANCEL intent, seen on the main thread in onStartCommand,
 * flags the running loader or expander through volatile fields.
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

public class Audio543616_PlaylistManager extends IntentService {

    static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager";
    /**
     * Key under which setStatus stores the name of the current PlaylistStatus.
     */
    static final String PREF_STATUS = "STATUS";

    /** Intent actions */
    protected static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.CANCEL";

	/** Intent broadcasts */
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.ERROR";

    /** Extra Intent arguments */
	protected static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Shared across service instances and callers, and read as the input for expand and save; the
     * handlers here replace it only after a successful load or expansion.
     */
    private static Playlist playlist;

    private LocalBroadcastManager broadcaster;
    /**
     * A CANCEL intent sets this on the main thread and the worker thread reads it, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean mCancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark a running load
     * or save as cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the stored preference for this instance; broadcastError reads it, so setStatus must
     * run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string must match a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING counts as loading here and also as busy in isBusy, so both checks are true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.LOADING  || result == PlaylistStatus.EXPANDING);
    }


    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.EXPANDING);
    }
    /**
     * commit writes synchronously, so a readStatus call from another component sees the new status
     * as soon as this returns; if the preferences or editor are null the write is skipped.
     */
    private void saveStatusPref(String prefKey, PlaylistStatus status) {
        SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (playlistPrefs == null) return;
        SharedPreferences.Editor editor = playlistPrefs.edit();
        if (editor == null) return;
        editor.putString(prefKey, status.name());
        editor.commit();
    }


    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    public Audio543616_PlaylistManager() {
		super("Audio543616_PlaylistManager");
	}
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
		Intent serviceI = new Intent(ACTION_LOAD, null, context, Audio543616_PlaylistManager.class);
		serviceI.putExtra(EXTRA_FILENAME, filename);
		serviceI.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceI;
	}

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, stale, missing or
     * unreadable; the reason stays in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist results = null;
        boolean loadError;
        this.store = new Playlist.PlaylistLoader();
        if (this.store == null) return results;
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        try {
            // The clock is read before loading, so time spent reading the file does not add to the
            // age.
            long fd = System.currentTimeMillis();
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                // nothing was read; the status is left as it is
                loadError = false;
            } else {
                long age = fd - store.timestamp;
                // Example: maxAge 1000, now 5000 and timestamp 3500 give age 1500, which is over
                // the limit, so the result is STALE; a timestamp later than now gives a negative
                // age and is also stale, and maxAge 0 skips the check.
                boolean isOld = (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs));
                if (isOld) {
                    loadError = true;
                    loadStatus = PlaylistStatus.STALE;
                } else {
                    results = store.getPlaylist(this);
                    loadError = false;
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(results);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            loadError = true;
            loadStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadError = true;
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (loadError) setStatus(loadStatus);
        return results;
    }




/**
 * Replaces the shared playlist that SAVE and EXPAND requests read.
 */
static void setPlaylist(Playlist playlist) {
	Audio543616_PlaylistManager.playlist = playlist;
}


    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage; otherwise status goes to SAVING, then either SAVED with a saved broadcast or, if
     * the write throws IOException, ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        boolean status = false;
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null ) return;
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            // status is true here only when the write failed, so the error status and broadcast
            // are sent after the catch.
            status = true;
            e.printStackTrace();
        }
        if (status) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Status changes here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Either argument may be null and is then left out of the intent; the status extra comes from
     * the current status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load,
        // expansion or save already running on the worker thread, which a queued cancel could not.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (this.store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent still goes to the superclass; if it reaches onHandleIntent, the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save in progress keeps running;
        // a load or expansion still running or pending is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
        if (i == null) return;
        String action = i.getAction();
        Resources r = null;
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoading is true for the whole request, including the
            // failure paths below.
            setStatus(PlaylistStatus.LOADING);
            String filename = i.getStringExtra(EXTRA_FILENAME);
            // The default limit applies only when the extra is absent; intents from
            // buildLoadIntent always carry 0, which disables the age check.
            long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading and wins over any result, so a playlist read
            // just before a cancel is dropped and CANCELLED_LOADING is reported.
            if (mCancelled || (this.store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // status holds the reason left by loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
            // throwing.
            if (newPlaylist == null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, this.status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            if (newPlaylist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist changes only on success, so a failed load keeps the previous
                // one.
                playlist = newPlaylist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            boolean expanded = false;
            String currentPlaylistId = null;
            Playlist newPlaylist = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = "";
            boolean saveWhenDone = false;
            // Expansion starts from the shared playlist; without one it fails at once with
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null)  {
                currentPlaylistId = currentPlaylist.id;
                // Resource ids default to 0 when missing; each must name a string-array resource,
                // since getStringArray throws Resources.NotFoundException for an unknown id.
                filesResId=i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId=i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId=i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId=i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = i.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when it is requested and the filename is not empty; a
                // missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveWhenDone = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                expanded = true;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            // An earlier CANCEL ends the request before any resources are read.
            if (mCancelled) {
                expanded = false;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (expanded) {
                r = getResources();
                if (r == null) expanded = false;
            }
            if (expanded) {
                // Stored in a field so a CANCEL that arrives during expand can reach it through
                // onStartCommand.
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (this.expander == null) {
                    expanded = false;
                }
            }
            if (expanded && r != null) {
                files=r.getStringArray(filesResId);
                titles=r.getStringArray(titlesResId);
                descriptions=r.getStringArray(descriptionsResId);
                trackTypes=r.getStringArray(trackTypesResId);
                // These are copied so the expanded playlist keeps the current playlist's description,
                // author, image and link.
                this.expander.description = currentPlaylist.description;
                this.expander.author = currentPlaylist.author;
                this.expander.imageUrl = currentPlaylist.imageUrl;
                this.expander.link = currentPlaylist.link;
                // The four arrays go to expand in the same order as their resource ids, and build
                // returns the playlist that will replace the shared one.
                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
            // A cancel during expand wins over any result, so a built playlist is dropped and
            // nothing is saved.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (newPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = newPlaylist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(intent);
                }
                // The save runs after the expanded broadcast and reuses savePlaylist, so its
                // status and broadcasts follow the same rules as a SAVE request.
                if (saveWhenDone) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here and again in savePlaylist; a null shared playlist or missing
            // filename leads to ERROR_SAVING there.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio543616_PlaylistManager.playlist;
            String filename = i.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
}
