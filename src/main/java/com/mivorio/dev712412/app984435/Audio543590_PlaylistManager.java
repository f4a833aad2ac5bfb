/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The last playlist loaded or expanded is kept in a
 * static field that SAVE and EXPAND read, so a LOAD or setCurrentPlaylist call must come before
 * them. Each status change goes through setStatus, which also writes it to private
 * SharedPreferences, where readStatus and the isXxx helpers read it from other components. CANCEL
 * is acted on in onStartCommand on the main thread: it sets the volatile flag and cancels the
 * active loader or expander while the worker thread is still busy.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543590_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX      = "com.mivorio.dev712412.app984435.Audio543590.";
	private static final String EXTRA_PREFIX       = "com.mivorio.dev712412.app984435.";
	/**
	 * The preferences file name is this prefix plus "PlaylistManager", and readStatus and
	 * persistStatus must build it the same way.
	 */
	private static final String PREFERENCES_PREFIX = "com.mivorio.dev712412.app984435.Audio543590.";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every action and broadcast action string here begins with this value, since broadcasts use
	 * ACTION_PREFIX + "PlaylistManager.broadcast." and requests use ACTION_PREFIX +
	 * "PlaylistManager.action.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	public Audio543590_PlaylistManager() {
		super("Audio543590_PlaylistManager");
	}

	/**
	 * An explicit intent for this service; an intent sent without EXTRA_MAX_AGE_MILLISECS gets the
	 * one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio543590_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 turns off the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus, and broadcastError copies it into the ERROR
	 * broadcast, so setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used for loading and also replaced by savePlaylist, so it refers to whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared on this instance, so any load or expand this
	 * instance handles afterward ends as cancelled.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save that is in
		// progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long requestedMaxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails at once with ERROR_LOADING and no loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, requestedMaxAgeMS);
			// The load runs to completion before this check, so even a playlist that loaded is
			// dropped if a cancel came in meanwhile.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result leaves its reason in status: STALE, NOT_FOUND or ERROR_LOADING, or
			// still LOADING when the loader reported a failure without throwing.
			if (loadedPlaylist == null) {
				final Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(resultIntent);
			}
			else {
				final Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = loadedPlaylist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

				localBroadcastManager.sendBroadcast(resultIntent);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist plist = currentPlaylist;
			savePlaylist(plist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// See onStartCommand()
			;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist src = currentPlaylist;
			if (src == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String srcPlaylistId = src.id;
			// All four ids must be given: 0 is not a valid resource id, and getStringArray throws
			// Resources.NotFoundException for it.
			final int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String expandedListFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs both the flag and a filename other than ""; a null filename passes this
			// test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean save = !"".equals(expandedListFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist;
			// Checked before any resources are read, so an expand queued after a cancel does no
			// work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, src.id);
				expandedPlaylist = null;
				return;
			}
			else {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(src.id, src.title);
					if (expander != null) {
						final String[] filenames = res.getStringArray(filenamesId);
						final String[] titles    = res.getStringArray(titlesId);
						final String[] descs     = res.getStringArray(descsId);
						final String[] trackTypeNames = res.getStringArray(typesId);
						// Copied so the expanded playlist keeps the source's author, link, image
						// and description.
						expander.author = src.author;
						expander.link = src.link;
						expander.imageUrl = src.imageUrl;
						expander.description = src.description;
						expandedPlaylist = expander.expand(filenames, titles, descs, trackTypeNames).build();
					}
					else
						expandedPlaylist = null;
				}
				else
					expandedPlaylist = null;
			}

			// An expander cancelled during expand takes precedence even if build produced a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(src);

				final Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Replacing the current playlist means a later SAVE writes the expanded list.
				currentPlaylist = expandedPlaylist;
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				localBroadcastManager.sendBroadcast(resultIntent);

				// The save runs after the EXPANDED broadcast, so receivers see that broadcast
				// first and then PLAYLIST_SAVED or ERROR.
				if (save)
					savePlaylist(expandedPlaylist, expandedListFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
			;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
			;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			statusName = sharedPreferences.getString("STATUS", statusName);
		return PlaylistStatus.valueOf(statusName);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Receivers tell the cause apart by the status extra, because the same ERROR action is used
	 * for load, save, expand and cancel failures.
	 */
	private void broadcastError(String filename, String srcPlaylistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (srcPlaylistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistId);

		localBroadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough; every other outcome returns
	 * null and is recorded only in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			if (playlistStore != null) {
				// The age is measured from this moment, before loading starts, against the
				// loader's timestamp.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMS = now - playlistStore.timestamp;
					// With maxAgeMS 86400000 and a timestamp two days old, ageMS is 172800000,
					// which exceeds the limit, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also stale, and a maxAgeMS of 0 skips the
					// check.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, which replaces playlistStore, and reports SAVED or
	 * ERROR_SAVING by broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is already current when the
				// broadcast that follows is received.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent resultIntent = new Intent();

		resultIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
