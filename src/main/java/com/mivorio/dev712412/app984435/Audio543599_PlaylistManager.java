/*
 * Runs playlist jobs on a background worker, one start intent at a time, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: load reads a file
 * through a PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources, and save writes the current playlist to a file. The playlist last loaded or expanded
 * is kept in a static field, and each status change goes both to a volatile field and to shared
 * preferences, where the static getters read it. Cancel is handled in onStartCommand on the main
 * thread by flagging the loader and expander that the worker checks.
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
 * IntentService queues start intents and runs onHandleIntent for each in turn on a single worker
 * thread.
 */
public class Audio543599_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding only the status key, written by saveStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543599.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app984435.Audio543599.PlaylistManager.";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_PREFIX_PRIVATE = ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX_PRIVATE + "LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX_PRIVATE + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX_PRIVATE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX_PRIVATE + "SAVE";
	
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so they are not built from
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the loader of the latest load or save so that cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio543599_PlaylistManager() {
		super("Audio543599_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String value = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(value);
		}		
		return ret;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last value written even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.EXPANDING;
	}
	
    /* 
     * Get playlist if its already loaded. 
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Because this always sets the max age, the one-day default in onHandleIntent applies only to
	 * load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio543599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // onCreate runs before any onHandleIntent, so the broadcast helpers can use this manager
	    // unchecked.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
			
	@Override
	public void onDestroy() {
		// Cancel a pending or running load, but not while a save is in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted; there is nothing
		// to do then.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // playlist has 'expired' if loaded playlist file is older than 1 day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000L);
			boolean gotPlaylist = false;
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked only after loading returns, so a playlist read successfully
			// is still discarded if a cancel arrived meanwhile.
			boolean failedOrCancelled = cancelled || (playlistFile != null && playlistFile.isCancelled());
			gotPlaylist = playlist != null;
			if (!failedOrCancelled && (expander == null || !expander.isCancelled())) {
				if (gotPlaylist && playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published to the static field before the broadcast so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);					
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status carries the reason for failure, for example STALE when the file is
					// older than the allowed age.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist in
			// the middle of the expansion.
			final Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = existingPlaylist.id;
			// Missing ids default to 0, which is not a valid resource id, so getStringArray below
			// throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test: with the flag true, savePlaylist is still called
			// and then broadcasts ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				final Resources r = getResources(); 
				if (r != null) {
					// The expander starts with the existing id and title; the remaining metadata
					// is copied onto it below.
					expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
			       		expander.description = existingPlaylist.description;
		        		expander.imageUrl = existingPlaylist.imageUrl;
		        		expander.author = existingPlaylist.author;
		        		expander.link = existingPlaylist.link;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result so that a cancel arriving during expansion wins over a
			// completed expansion.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist from before expansion, since currentPlaylist
				// is replaced only afterwards.
				AudioService.onPlaylistExpanded(existingPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					if (saveAfterExpanding) {
						// Saving follows the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded this is null and savePlaylist broadcasts ERROR_SAVING.
			Playlist playlist = currentPlaylist; 
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// see onStartCommand
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still pending.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException, leaving
	 * the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return ret;
		}
		try {
			// The clock is read before loading, so time spent reading the file is not counted
			// toward its age.
			long fileTimestamp = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return ret;
			}
			// Example: start time 1,000,000,000 and file timestamp 913,600,000 give an age of
			// 86,400,000, which is not above a one-day maximum, so the file is fresh; one
			// millisecond older would be stale, and a negative age from a future timestamp is
			// stale as well.
			fileTimestamp -= playlistFile.timestamp;
			if (maxAgeMillisecs > 0 && (fileTimestamp < 0 || fileTimestamp > maxAgeMillisecs)) {
				// The file is older than the allowed maximum age
				setStatus(PlaylistStatus.STALE);
				return ret;
			}
			ret = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the load before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(ret);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret; 
	}
	
	/**
	 * Replaces playlistFile with a loader wrapping the playlist, so a cancel during the save
	 * targets this loader; onDestroy skips it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Updates the in-memory field and the persisted copy together so both readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    if (settings == null) {
	    	return;
	    }
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor == null) {
	    	return;
	    }
		editor.putString(key, status.name());
	    // commit writes synchronously on the worker, so a receiver calling getStatus after the
	    // broadcast sees the new value.
	    editor.commit();
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);				
	}
		
	/**
	 * The status extra explains the error, for example CANCELLED_EXPANDING; filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		broadcastManager.sendBroadcast(broadcast);			
	}
}
