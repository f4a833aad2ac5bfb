/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting results through
 * local broadcasts and a status kept both in a field and in private shared preferences.
 * onHandleIntent dispatches on the intent action. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and may reject it as too old. EXPAND builds a fuller playlist from
 * string-array resources with Playlist.PlaylistExpander. SAVE writes the current playlist. The
 * static currentPlaylist links these actions, so EXPAND and SAVE use whatever an earlier LOAD,
 * EXPAND or setCurrentPlaylist stored, while CANCEL is handled on the main thread in
 * onStartCommand by flagging the running loader or expander.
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

public class Audio543607_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent and onStartCommand match these with equals, so intents must carry exactly
	 * these strings.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added; error and not-loaded
	 * broadcasts also carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.ERROR";
	/**
	 * The preferences file holds one key, KEY_STATUS, storing a PlaylistStatus constant name;
	 * readStatus parses it back with valueOf, so a stored name must still exist in the enum.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance, which stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio543607_PlaylistManager() {
		super("Audio543607_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String savedPlaylistFilename) {

		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio543607_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return playlistIntent;
	}

	// Don't call this on the UI thread!
	private Playlist loadPlaylist(String filename, long cacheMaxAgeMillisecs) {

		// Returns a playlist only when the load succeeds and is fresh enough; a cancelled or
		// failed loader without an exception leaves the status at LOADING and returns null. The
		// loader is kept in a field so onStartCommand can cancel it.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Age is measured from the time taken before load against loader.timestamp.
					// With the 86,400,000 ms default, a playlist saved 2 hours ago (age 7,200,000)
					// is FRESH and one saved 25 hours ago is STALE. A negative age is also STALE
					// unless the max age is 0 or less.
					if (cacheMaxAgeMillisecs <= 0 || (age >= 0 && age <= cacheMaxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about fresh playlists; stale ones return null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
				// has to come first because FileNotFoundException is an IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Returns UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		// Shared start of the action, broadcast and preference names; the EXTRA_ names use a
		// different prefix.
		return "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {

		// A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && savedPlaylistFilename != null && !"".equals(savedPlaylistFilename)) {

			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see it, but onDestroy skips cancelling
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, savedPlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savedPlaylistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savedPlaylistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedPlaylistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted as well as held in memory, so the static readStatus-based
		// queries can see it without an instance.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String savedPlaylistFilename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a setting
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * The receiver tells failures apart by the status name; the filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String savedPlaylistFilename, String expandPlaylistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (savedPlaylistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
		}
		if (expandPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is cancelled by setting its state directly, while the expander is cancelled
		// through cancel().
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// IntentService runs this on one worker thread, one intent at a time, in arrival order.
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 24 hours (86,400,000 ms); createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist that loaded anyway is
					// discarded. An expander left from an earlier EXPAND on this instance is
					// checked too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before sending, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
							// the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// EXPAND has no playlist of its own and works on whatever is current.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;

					// Each id names a string-array resource; the four arrays are passed together
					// to expand.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one does not, and then
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL arriving during expand can reach it.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist inherits this metadata from the unexpanded
								// one.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.link = unexpandedPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins even if expand produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the unexpanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist is current, savePlaylist turns this into ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String savedPlaylistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, savedPlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy. The cancel intent still reaches onHandleIntent, where it does
		// nothing, and stopSelf leads to onDestroy.
		if (intent != null) {
			String action = intent.getAction();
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
}
