/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a status in a volatile field and also persists
 * it to SharedPreferences, so the static query helpers can read it from other components without
 * the service instance. Expand and save work on the static currentPlaylist, and a successful load
 * or expand replaces it. Cancel intents are handled in onStartCommand on the main thread, where
 * they set flags and cancel the loader or expander that the worker thread may be using.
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

public class Audio543578_PlaylistManager extends IntentService {
	/**
	 * Used as the SharedPreferences file name that holds the persisted status; getPrefsKeyPrefix
	 * returns it with a trailing dot.
	 */
	private static final String PREFS_KEY_PREFIX = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543578.PlaylistManager.broadcast.ERROR";
	/**
	 * These extras are protected so callers can build request intents, while the two private
	 * extras below only appear in outgoing broadcasts.
	 */
	protected static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;


    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, because that check
     * needs maxAgeMillis greater than 0.
     */
    static Intent createLoadIntent(Context ctx, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio543578_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and records
	 * the matching status for the first three cases; a cancelled or failed loader sets no status
	 * here.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field before loading so a cancel or onDestroy on the main thread can mark
		// this loader cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the age below is measured from when the
				// request started.
				long timeNow = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModifiedMillis = timeNow - loader.timestamp;
					// Example: now 100000 and timestamp 40000 give an age of 60000 ms, which is
					// fresh under a 3600000 limit; a negative age, meaning a timestamp in the
					// future, also counts as stale.
					if (maxAgeMillis > 0 && (lastModifiedMillis < 0 || lastModifiedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// pl is still null here, so the caller broadcasts PLAYLIST_NOT_LOADED with
						// status STALE.
						return pl;
					}
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the persisted status rather than the instance field and returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper con) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = con.getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getPrefsKeyPrefix() {
		return PREFS_KEY_PREFIX + ".";
	}

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper con) {
		return getStoredStatus(con) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStoredStatus(con);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStoredStatus(con);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio543578_PlaylistManager() {
		super("Audio543578_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default of 86400000 ms applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Checked even when a playlist was returned, so a cancel that arrives during
					// loading discards the result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent i = new Intent();
								i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = pl;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename); 
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Work on a snapshot of the shared playlist
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// All four ids must be supplied, because the default of 0 is not a valid
					// resource id and getStringArray would throw NotFoundException.
					int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the flag; a null filename still reads
					// the flag and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expanding starts returns early, without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						pl = null;
						return;
					} else if (original != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Perform the loading in this worker thread (IntentService)
							String[] files = null;
							String[] titles = null;
							String[] descs = null;
							String[] trackTypes = null;
							// Stored in the field so onStartCommand or onDestroy can cancel this
							// expander while expand runs.
							this.expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								files = res.getStringArray(fileArrayResId); 
								titles = res.getStringArray(titleArrayResId);
								descs = res.getStringArray(descArrayResId);
								trackTypes = res.getStringArray(trackTypeArrayResId);
								// The expander takes the current playlist's metadata before
								// the resource arrays are passed to expand.
								expander.description = original.description;
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								expander.link = original.link;
								pl = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so a playlist built after a cancel
					// is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, and currentPlaylist is then
						// replaced with the expanded one below.
						AudioService.onPlaylistExpanded(original);
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(i);
                        }
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; a null playlist or a missing filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still running; super then queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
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
	
	/**
	 * Wraps the playlist in a new loader and stores it in the loader field, so onDestroy sees the
	 * SAVING status and lets the write finish.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Both the field and the persisted copy are updated, so broadcasts and the static helpers
	 * report the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				edit.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which failure or cancellation
	 * happened; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
