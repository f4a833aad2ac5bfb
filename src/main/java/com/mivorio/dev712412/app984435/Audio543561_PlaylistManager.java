/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus name in a private SharedPreferences file, and each outcome is announced
 * through LocalBroadcastManager. onHandleIntent dispatches by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources on top of the static currentPlaylist, and save writes currentPlaylist. Cancel intents
 * are handled in onStartCommand on the main thread, where they flag the running loader or
 * expander. Other components read progress through readStatus and the is* helpers instead of
 * binding.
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
 * An {@link IntentService} subclass for managing playlists in a background thread
 * with status indicated in SharedPreferences.
 * 
 */
public class Audio543561_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status.
	 */
	private static final String KEY_PREFIX = 
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager";
	
	/**
	 * Default for how old a playlist can be when loading it, before it's considered "stale"
	 */
	static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Intent Actions to be handled by the service
	 */
	static final String ACTION_LOAD =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast Actions
	 */
	private static final String ON_PLAYLIST_LOADED_BROADCAST =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ON_PLAYLIST_NOT_LOADED_BROADCAST =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ON_PLAYLIST_EXPANDED_BROADCAST =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ON_PLAYLIST_SAVED_BROADCAST =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ON_ERROR_BROADCAST =
			"com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.broadcast.ERROR";
	
	private static final String KEY_STATUS =
			"STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service. It is replaced only by successful
	 * load or expand broadcasts, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
	 * the worker thread is using; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast methods copy it into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Null until onCreate runs.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio543561_PlaylistManager() {
		super("Audio543561_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio543561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can reach work already in progress. The cancel intent is
		// still queued by super, and onHandleIntent ignores it because no branch matches it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service leads to onDestroy, which also cancels a pending or running
			// loader or expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							MILLISECONDS_IN_A_DAY);
			if (filename != null && !"".equals(filename))
			{
				// A non-null result comes back only when the file loaded and was fresh; otherwise
				// loadPlaylist has already set the status.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any one of the three cancel signals wins over the load result. The expander may
				// remain from an earlier expand in the same instance.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
					if (playlist != null){
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The STATUS extra lets receivers tell STALE from NOT_FOUND or
						// ERROR_LOADING. If the loader failed without throwing, the status is
						// still LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// A missing or empty filename ends here, and the error broadcast then carries no
				// filename extra.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
		} else { if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the base playlist to be expanded
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				Playlist playlist = null;
				String playlistId = playlistToExpand.id;
				
				// Get the resource IDs for the new tracks' files, titles, descriptions and types
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing extra leaves 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException, and that exception is not caught here.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Get the filename of the expanded playlist to be saved
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist checks for null again and
				// reports ERROR_SAVING.
				boolean savePlaylist = (!"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A cancel that arrived before expansion started skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// intent or onDestroy can reach it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies description, author, image and link, so the expanded
								// playlist keeps the metadata of the one it replaces.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.link = playlistToExpand.link;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} 
				// Cancellation takes priority over a built playlist, because cancel() can reach
				// the expander while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist, while the broadcast below receives
					// the newly built one.
					AudioService.onPlaylistExpanded(playlistToExpand);
					// The broadcast also sets currentPlaylist to the built playlist, so the save
					// below and later saves use it.
					broadcastPlaylistExpanded(playlist);
					// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					if (savePlaylist) savePlaylist(playlist, playlistFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else { if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; a null playlist or filename leads to
			// ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, playlistFilename);
		} } }
	}

	/**
	 * Creates a fresh loader per call and stores it in the field so cancellation can reach it. It
	 * ends in FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves the status untouched when the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus statusIfException;
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the playlist's age.
				long nowInMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageInMilliseconds = nowInMilliseconds - loader.timestamp;
					
					// A max age of 0 or less accepts any age. With the one-day default of
					// 86,400,000 ms, a file stamped 3,600,000 ms ago is FRESH, while one stamped
					// 90,000,000 ms ago is STALE. A negative age means the timestamp is ahead of
					// now, and it counts as STALE.
					if (maxAgeMillisecs <= 0 || 
							(ageInMilliseconds >= 0 && 
							ageInMilliseconds <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// On the STALE, cancelled or failed paths, this returns null.
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				statusIfException = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
        e.printStackTrace();
				statusIfException = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusIfException);
		}
		return playlist;
	}

	/**
	 * The SAVING check matters because savePlaylist puts a saving loader in the field; that loader
	 * must not be marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// If loading was in progress but never completed, consider it "cancelled".
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status comes from SharedPreferences, so it outlives this instance. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Keeps the field and the stored value together. commit writes synchronously, so a later
	 * readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Unlike KEY_PREFIX, this string ends with a dot.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543561.PlaylistManager.";
	}

	/**
	 * The loader field is replaced with one built from the playlist, which is why onDestroy leaves
	 * it alone while the status is SAVING. Null or empty input, or an IOException, falls through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ON_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ON_PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ON_PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing currentPlaylist here is what makes the expanded playlist the base for the
			// next expand or save.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ON_PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ON_PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load replaces the shared playlist before receivers are told its id.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers compare against the stored status, so they work from any ContextWrapper
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
