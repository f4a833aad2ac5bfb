/*
 * Loads, expands and saves one shared playlist on request, reports each outcome to in-process
 * listeners through local broadcasts, and records its progress as a status name in private shared
 * preferences. Work intents reach onHandleIntent one at a time on the IntentService worker thread.
 * A load reads a file through a Playlist.PlaylistLoader, an expand builds a new playlist from four
 * string-array resources with a Playlist.PlaylistExpander, and a save writes the static current
 * playlist back through a loader. The loaded and expanded broadcast helpers set the static
 * currentPlaylist, so an expand or save needs an earlier successful load or a call to
 * setCurrentPlaylist. Cancel intents are handled in onStartCommand on the main thread, which sets
 * the cancelled flag and stops any loader or expander still working.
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

public class Audio543602_PlaylistManager extends IntentService {

	/**
	 * The trailing dot matters: saveStatus and readStatus both drop the last character to form the
	 * preferences file name, so they must keep using the same expression.
	 */
	static private String prefix = "com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.";

	// Prefix of the extra keys (without the module name)
	static private String extraPrefix = "com.mivorio.dev712412.app984435.PlaylistManager.";

	// Key of the last status in the shared preferences
	static private final String PREF_STATUS = "STATUS";

	/**
	 * Actions this Service can respond to the client doing.
	 */
	static final String ACTION_LOAD = prefix + "action.LOAD";
	static final String ACTION_EXPAND = prefix + "action.EXPAND";
	static final String ACTION_SAVE = prefix + "action.SAVE";
	static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/**
	 * Broadcast actions this Service sends back to the client.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * Extra fields for this Service: in intents sent by the client and in broadcast intents.
	 */
	static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; it is set only by the loaded and expanded
	 * broadcast helpers and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status; setStatus also persists it, and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent and never cleared, so after one cancel every later load or
	 * expand on this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio543602_PlaylistManager() {
		super("Audio543602_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so only a pending or running load
		// is marked cancelled on destroy, never a save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default of 86400000 ms, one day, applies; createLoadIntent
				// passes 0 instead, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// We must have a valid filename
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is tested after loading returns, so a cancel that arrives mid-load
				// reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					sendLoadedBroadcast(filename, playlist);
				}
				// No playlist: it was stale, not found or could not be loaded
				else {
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist from the given string array resources
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that a setCurrentPlaylist call during the expansion
				// cannot swap the source playlist.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = current.id;
				boolean saveAfterExpanding = false;
				final int contentRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio543602_PlaylistManager.EXTRA_FILENAME);
				// Saving afterwards needs both a non-empty filename and the flag; a null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				if ((!"".equals(filename)) && (intent.getBooleanExtra(Audio543602_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))) {
					saveAfterExpanding = true;
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, current.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							final String[] contentString = res.getStringArray(contentRes);
							final String[] titlesString = res.getStringArray(titlesRes);
							final String[] descriptionsString = res.getStringArray(descriptionsRes);
							final String[] trackTypesString = res.getStringArray(trackTypesRes);
	
							// Set these option from current playlist
							final Playlist.PlaylistExpander playlistExpander = expander;
							// Carry the current playlist's metadata so the expanded playlist keeps
							// them.
							playlistExpander.description = current.description;
							playlistExpander.author = current.author;
							playlistExpander.imageUrl = current.imageUrl;
							playlistExpander.link = current.link;
							
							// The expanded playlist is a new object built from the four resource
							// arrays plus the metadata copied above; the source playlist is kept
							// as it was.
							playlist = playlistExpander.expand(contentString, titlesString, descriptionsString, trackTypesString).build();
						}
					}
				}
				
				// A null playlist means expanding it failed or was cancelled
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist, while the broadcast below makes the
					// new playlist current.
					AudioService.onPlaylistExpanded(current);
					sendExpandedBroadcast(playlist);
					// The save runs after the expanded broadcast has already made the new playlist
					// current.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to a file
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// No checks are made here; savePlaylist reports ERROR_SAVING when there is no
				// current playlist or no filename.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expand that is still running; the cancel intent then goes on to onHandleIntent,
			// which ignores it.
			if (Audio543602_PlaylistManager.ACTION_CANCEL.equals(action)) {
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

	// Loads the playlist file; returns null if it is older than maxAge (when maxAge > 0) or can't be loaded
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Each load replaces the field so that onStartCommand and onDestroy cancel the loader in
		// use.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Age is measured from the start of the request. For example, a timestamp of 10000
			// with a start of 96410000 gives an age of 96400000, more than 86400000, so the result
			// is STALE; a timestamp after the start gives a negative age, which is also STALE.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long latestPlaylistAge = startTime - loader.timestamp;
				if ((maxAge > 0) && ((latestPlaylistAge < 0) || (latestPlaylistAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the age check passes; a cancelled or failed load leaves
				// the playlist null and the status unchanged.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field with status SAVING, so onDestroy leaves this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Every change is persisted so that readStatus in other components sees the latest state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String name, final PlaylistStatus value) {
		SharedPreferences pm = getSharedPreferences(Audio543602_PlaylistManager.prefix.substring(0, Audio543602_PlaylistManager.prefix.length() - 1), Context.MODE_PRIVATE);
		if (pm != null) {
			final SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes at once and blocks, which is acceptable on the worker thread and
				// makes the status readable as soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast is sent, so receivers calling
		// getCurrentPlaylist get it; the intent carries only the id and filename.
		Audio543602_PlaylistManager.currentPlaylist = playlist;
		// Only send the filename and playlistID; the playlist itself is kept as the current playlist
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio543602_PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendSavedBroadcast(String filename) {
		// No playlist associated with a saved broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed, since every failure shares the
		// one ERROR action.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543602_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return Audio543602_PlaylistManager.prefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio543602_PlaylistManager.currentPlaylist = currentPlaylist;		
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = contextWrapper.getSharedPreferences(Audio543602_PlaylistManager.prefix.substring(0, Audio543602_PlaylistManager.prefix.length() - 1), Context.MODE_PRIVATE);
		if ((pm != null) && (pm.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(pm.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they show the last status set even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}
