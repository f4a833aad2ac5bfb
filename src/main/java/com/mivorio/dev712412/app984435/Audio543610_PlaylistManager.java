/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a named file through a PlaylistLoader
 * and keeps the result in the static loadedPlaylist. An expand builds a new playlist from that
 * stored one plus four string-array resources, and a save writes a playlist back to a file. Every
 * phase change goes through setStatus, which records it both in the status field and in private
 * SharedPreferences, so readStatus and the is… helpers can report it. A cancel request is handled
 * in onStartCommand on the main thread, which flags the volatile loader, expander and cancelled
 * fields that the worker checks between steps.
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
 * IntentService queues each started intent and hands them one by one to onHandleIntent on a single
 * background thread, so load, expand and save never overlap.
 */
public class Audio543610_PlaylistManager extends IntentService {

    public Audio543610_PlaylistManager() {
        super("Audio543610_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. The max age is set to 0 on purpose:
     * loadPlaylist treats any value <= 0 as "accept any age", whereas a missing extra would make
     * onHandleIntent fall back to one day.
     */
    static Intent buildLoadIntent(final Context ctx, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio543610_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Creates a fresh PlaylistLoader in the loader field, so onStartCommand can cancel it, then
     * returns the playlist or null. Status written: FRESH on success, STALE when too old,
     * NOT_FOUND or ERROR_LOADING on exceptions. The early return on cancel or failure writes
     * nothing, so the status stays at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        boolean successful = false;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        try {
	        // now is read before loading, so load time does not add to the age. Example: with a
	        // one-day limit of 86400000 ms and a timestamp two days old, age = 172800000, which
	        // exceeds the limit, so the result is STALE and null. A negative age, meaning a
	        // timestamp after now, is rejected unless maxAgeMillis <= 0.
	        final long now = System.currentTimeMillis();
	        loader.load(this, fileName);
	        if (loader.isCancelled() || loader.hasFailed()) return playlist;    // Stops when cancelled or failed
	        final long age = now - loader.timestamp;
	        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			    playlist = loader.getPlaylist(this);
			    successful = true;
			    // FRESH is set only after the body has been read. If getPlaylist throws,
			    // successful stays false and the status from the catch is written instead.
			    setStatus(PlaylistStatus.FRESH);
			    // AudioService is told about the playlist here, before onHandleIntent sends its
			    // LOADED broadcast.
			    AudioService.onPlaylistLoaded(playlist);
            }
            else {
                status = PlaylistStatus.STALE;
            }
        }
        catch (FileNotFoundException ff) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException io) {
            io.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        if (!successful) {
            setStatus(status);
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
	    // A null intent carries no action, so there is nothing to dispatch.
	    if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra a file older than DateUtils.DAY_IN_MILLIS counts as stale;
            // buildLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;

            // A missing or empty name is rejected before any loader is created; with a null name
            // the error broadcast carries no file name extra.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

		    playlist = loadPlaylist(fileName, maxAgeMillis);

	        // Cancellation is checked after the load returns and overrides whatever status
	        // loadPlaylist wrote. The expander test can also match an expander left over from an
	        // earlier EXPAND.
	        if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // The broadcast carries the status that loadPlaylist left behind, such as STALE or
            // NOT_FOUND, so receivers can tell why nothing was loaded.
            if (playlist == null) {
                final Intent failIntent = new Intent();
                failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failIntent.putExtra(EXTRA_STATUS, status.name());
                failIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(failIntent);
                return;
            }

            if (playlist != null) {
	            final Intent calmIntent = new Intent();
	            calmIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            calmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is static, so it outlives this service instance and is what later
                // EXPAND and SAVE intents work on.
                loadedPlaylist = playlist;
				calmIntent.putExtra(EXTRA_FILENAME, fileName);
				calmIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(calmIntent);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND only works on a playlist already stored by a LOAD or by setLoadedPlaylist.
            final Playlist basePlaylist = loadedPlaylist;
			Playlist playlist = null;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = basePlaylist.id;
            // Each resource id defaults to 0 when absent, so callers must supply all four array
            // ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off. A null name still lets the flag through, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else if (basePlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
					// The expander is kept in a field so onStartCommand and onDestroy can cancel
					// it while expand runs; the base playlist's metadata is copied onto it below.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titleArray = res.getStringArray(titles);
                        final String[] descriptionArray = res.getStringArray(descriptions);
                        final String[] trackTypeArray = res.getStringArray(trackTypes);

                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.description = basePlaylist.description;
                        expander.link = basePlaylist.link;

                        playlist = expander.expand(files, titleArray, descriptionArray, trackTypeArray).build();
                    }
                }
            }

            // A cancel that arrives during expand is detected only after build returns, and the
            // built playlist is then discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
	            // AudioService receives the base playlist, not the expanded one.
	            AudioService.onPlaylistExpanded(basePlaylist);

	            if (playlist != null) {
		            final Intent calmIntent = new Intent();
		            calmIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            calmIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The expanded playlist replaces loadedPlaylist, so a later SAVE writes the
		            // expanded version.
		            loadedPlaylist = playlist;
		            calmIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(calmIntent);
                }

                // The save runs on the same worker thread, moving the status on from EXPANDED
                // through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever loadedPlaylist currently holds; when it is null, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            /* NO OP...
             * The purpose of this Intent Action is to trigger the onStartCommand() method.
             * When the call actually arrives here to PlaylistManager, the onStartCommand() will have already been called.
             */
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; these broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Unless the last recorded status is SAVING, a pending or running loader is marked
        // cancelled; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Requires a non-null playlist and a non-empty file name. The loader field is replaced with
     * one wrapping the playlist, so a cancel through onStartCommand reaches the save as well.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
        }
        catch (IOException io) {
            io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent calmIntent = new Intent();
        calmIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        calmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        calmIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(calmIntent);
    }

    /**
     * The broadcast reports the status current at call time, so every caller calls setStatus
     * before this method.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * The field serves checks inside this instance, while the preference lets readStatus report
     * the phase from any context.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is fine here because setStatus runs on the
                // worker thread or in lifecycle callbacks.
                editor.commit();
            }
        }
    }

	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; stored strings come from name() in
     * writeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, ctx.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Lets a caller supply the base playlist for EXPAND or SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    /**
     * Static, so it is shared by every service instance and by the static accessors.
     */
    private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX					= "com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.";
    private static final String INTENT_EXTRA_PREFIX				= "com.mivorio.dev712412.app984435.PlaylistManager.";
    private static final String ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME					= INTENT_EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID				= INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID				= INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID		= INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID			= INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING		= INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID				= INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS			= INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS						= INTENT_EXTRA_PREFIX + "extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled							= false;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences under KEY_STATUS.
     */
    private volatile PlaylistStatus status						= PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME						= "com.mivorio.dev712412.app984435.Audio543610.PlaylistManager";
    private static final String KEY_STATUS						= "STATUS";

}
