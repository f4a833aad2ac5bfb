/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step also writes a PlaylistStatus to
 * private shared preferences, so other components can poll progress through readStatus and the
 * is... helpers without a service instance. A successful load or expand stores its result in the
 * static currentPlaylist, which later expand and save requests read. Expand and save therefore
 * need an earlier load, or setCurrentPlaylist, to have run first. Cancel requests are handled in
 * onStartCommand on the calling thread, not in the queue.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543583_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent carries no max-age extra;
	 * createLoadIntent always supplies 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance while the process lives. It is written by
	 * onPlaylistLoaded, onPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age of 0 makes loadPlaylist treat the file as fresh whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio543583_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. This field mirrors the value persisted by setStatus, and the
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and cleared nowhere here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Return the PlaylistStatus from shared preferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// The UNKNOWN default only guards the lookup, since contains was already checked.
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name.
				String enumName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(enumName);
			}
		}
		return status;
	}

    /**
     * @return the prefix used for this manager's actions and broadcasts.
     */
    public static String getPrefix() {
        // Matches the leading part of the action and broadcast names above; the extra keys use a
        // different prefix.
        return "com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.";
    }

	/**
	 * Store the PlaylistStatus in shared preferences
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	public Audio543583_PlaylistManager() {
		super("Audio543583_PlaylistManager");
	}

	/**
	 * Broadcast an error, including filename (null means skip) and playlist id
	 * (null means skip)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, for example ERROR_SAVING or
		// CANCELLED_LOADING, so receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a playlist saved message
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if expansion is in progress
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works even when no
		// service instance exists.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the playlist manager is currently loading or expanding a
	 *         playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if saving or expansion is in progress
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModifiedMillis = loader.timestamp;
					long ageInMillis = (now - lastModifiedMillis);
					// With maxAgeMillis 86400000, a file modified 3600000 ms ago is fresh, and one
					// modified 90000000 ms ago is stale. A timestamp in the future gives a
					// negative age and is also stale. A max age of 0 or less skips the check.
					boolean fresh = ((maxAgeMillis<=0) || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis));
					// A stale file leaves playlist null, so the caller broadcasts not-loaded with
					// status STALE. A cancelled or failed loader also returns null, with the
					// status left at LOADING.
					if (!fresh) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left running rather
		// than marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a request with no
				// filename briefly reports loading.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a playlist that finished
					// loading after a cancel is never broadcast as loaded. The expander test also
					// catches one cancelled by an earlier request in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						onPlaylistLoaded(playlist, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, plus LOADING when the loader
						// failed without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test. If the save
					// flag is true, savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveAfterFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						expandedPlaylist = null;
						// Returns early, so none of the result checks below run.
						return;
					} else {
						expandedPlaylist = onPlaylistExpanding(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
					}
					// Checked before the result, because a cancelled expander may still have
					// produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						onPlaylistExpanded(playlist, expandedPlaylist, saveAfterExpanding, saveAfterFilename);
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
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename is reported by savePlaylist as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent !=  null) {
			String action = intent.getAction();
			// Cancellation is handled here, before the intent is queued
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread immediately, while onHandleIntent may be busy with
				// another request. That is how a running load or expand gets interrupted.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass and so may be queued; the CANCEL
		// branch in onHandleIntent ignores it.
		int rc = super.onStartCommand(intent, flags, startId);
		return rc;
	}

	/**
	 * Broadcast a playlist loaded message
	 */
	private void onPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast a playlist expanded message, and save if necessary
	 */
	private void onPlaylistExpanded(final Playlist playlist, final Playlist expandedPlaylist, final boolean saveAfterExpanding, final String filename) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService receives the playlist as it was before expansion, not the expanded result.
		AudioService.onPlaylistExpanded(playlist);
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before broadcasting, for the same reason as in onPlaylistLoaded.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);

			if (saveAfterExpanding) {
				// The save runs after the expanded broadcast, so the status goes EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				savePlaylist(expandedPlaylist, filename);
			}
		}
	}

	/**
	 * Broadcast a playlist not loaded message
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Expand the given playlist
	 */
	private Playlist onPlaylistExpanding(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId,
			final Playlist playlist) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			final Resources res = getResources();
			if (res != null) {
				expander = new PlaylistExpander(playlist.id, playlist.title);
				if (expander != null) {
					// Each id defaults to 0 when its extra is missing. getStringArray throws
					// Resources.NotFoundException for an unknown id, and nothing here catches it.
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);

					// Copies the source playlist's metadata so the expanded playlist keeps its
					// author, image, description and link.
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
					expander.description = playlist.description;
					expander.link = playlist.link;

					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Set the current status and store it in shared preferences
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first so the broadcast helpers report this status. The preference
		// write then makes it visible to other components.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Save a playlist to local storage
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping this playlist, so cancel requests and
			// onDestroy act on it. onDestroy spares it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error reporting below, which is reached for invalid
					// arguments or an IOException.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Lets other code supply the playlist that expand and save requests operate on without
		// going through a load.
		currentPlaylist = playlist;
	}
}
