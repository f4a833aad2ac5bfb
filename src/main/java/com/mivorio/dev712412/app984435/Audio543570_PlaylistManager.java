/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once on the main thread in onStartCommand. Each step
 * records its progress through setStatus, which keeps the status in a field and also in private
 * shared preferences, so the static helpers can read it from any component. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. A loaded or
 * expanded playlist becomes the static currentPlaylist, and a later expand or save request takes
 * it as its input.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543570_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager";
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.action.CANCEL";
	// Broadcast actions
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.broadcast.ERROR";
	// Extra
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	// Preference key
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; it is set by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist, and read as the input of expand and save requests.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so any load or expand request that this
	 * instance handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Every action and broadcast action constant starts with this prefix, so receivers can match
	 * on it; the extra keys use a different prefix without the Audio543570 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543570.PlaylistManager.";
	}

	public Audio543570_PlaylistManager() {
		super(Audio543570_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored value must be a PlaylistStatus
	 * constant name, which setStatus ensures, because valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio543570_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this manager reach only receivers registered in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// This runs before the intent is queued, so a cancel reaches a long load or expand
			// that is still running on the worker; the intent then goes on to onHandleIntent,
			// which ignores it.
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
	public void onDestroy() {
		// The loader is left alone during a save, so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long expiryAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expiryAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is still reported as an error with
					// CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// The status in this broadcast gives the reason: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
						// without throwing.
						broadcastStatus(filename, null, ACTION_PLAYLIST_NOT_LOADED);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (source != null) {
					playlistId = source.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int availableTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns off saving, but a null one does not; in that case
					// savePlaylist reports ERROR_SAVING after the expand has succeeded.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id,
									source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(availableTrackTypesId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = source.author;
								playlistExpander.imageUrl = source.imageUrl;
								playlistExpander.description = source.description;
								playlistExpander.link = source.link;
								// The source's metadata is copied onto the expander first, so the
								// built playlist keeps the same author, image, description and
								// link; the id and title go in through the constructor.
								playlist = playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes).
										build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// broadcastExpanded replaces currentPlaylist with the expanded playlist,
						// so a later save request writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						broadcastExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when the request reaches the worker, not
				// when it was sent; a null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing; handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long expiryAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 3600000 and a timestamp two hours before now, the
					// age is 7200000, so the status becomes STALE and null is returned; a negative
					// age, from a timestamp in the future, also counts as stale.
					long age = now - loader.timestamp;
					if (expiryAgeMillis > 0 &&
							(age < 0 || age > expiryAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached after a caught exception, or when the loader was cancelled or failed without
		// throwing; in those last cases the status stays as the caller set it.
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a loader that wraps the playlist to write, so onDestroy
			// and a cancel request act on this writer from here on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers both an invalid argument and an IOException, so each save request ends with
		// either a saved or an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in this
				// process sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastLoaded(String filename,
								 Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before sending, so receivers can fetch it at once through
			// getCurrentPlaylist using the id in the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastStatus(String filename, String playlistId,
								 String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field rather than a parameter, so the broadcast reports whatever
		// setStatus last recorded, such as CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		broadcastStatus(filename, playlistId, ACTION_ERROR);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
}
