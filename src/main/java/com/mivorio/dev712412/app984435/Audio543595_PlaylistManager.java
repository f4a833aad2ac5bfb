/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through in-process local broadcasts. Callers build intents, such as the one
 * from createLoadIntent, and each action sets a status that setStatus both holds in a field and
 * commits to SharedPreferences, so other components can poll it through readStatus and the isXxx
 * helpers. The loaded or expanded playlist is kept in a static field shared with AudioService
 * callers through the getter and setter. Cancel intents are caught in onStartCommand on the main
 * thread and flag the running loader or expander while the worker is still busy.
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

public class Audio543595_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.action.CANCEL";

	// Parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Package visible so receivers of the loaded, expanded and error broadcasts can read the
	 * playlist id they carry.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";

	// Broadcast Actions/Categories
	public static final String BC_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BC_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BC_ERROR = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.broadcast.ERROR";

	// Shared Preference keys
	private static final String KEY_PREFIX = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	// Shared Preference file
	private static final String SP_FILE = "com.mivorio.dev712412.app984435.Audio543595.PlaylistManager";


	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives, and
	 * every instance reads and writes the same value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent and never cleared, so later LOAD or EXPAND intents handled by the
	 * same instance take their cancelled branch.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio543595_PlaylistManager() {
		super("Audio543595_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent targets this service explicitly, so it is delivered here and not resolved by
		// action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; only intents without this extra
		// get the 86400000 default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
	 * Loads a playlist
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started and not from when loading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long age;
				// A cancelled or failed load returns null without changing the status, so a failed
				// load keeps LOADING, which then goes out in the not-loaded broadcast.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					age = now - loader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, the
                        // age is 1500 and the playlist is rejected; a timestamp after now gives a
                        // negative age and is rejected as well.
                        setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
                // Each exception leaves its own status, which the not-loaded broadcast forwards so
                // receivers can tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper sharedContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = sharedContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; writeStatus only ever stores enum names.
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * The field serves the status extra in this instance's broadcasts, and the stored copy serves
     * readers outside the service.
     */
    private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus(KEY_STATUS, value);
	}

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a status read right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts in both this and isSavingOrExpanding, because an expand request may end by
     * saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return ((st == PlaylistStatus.LOADING) ||
                (st == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return ((st == PlaylistStatus.SAVING) ||
                (st == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so broadcaster is ready before any intent reaches the worker thread.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.Service#onStartCommand(android.content.Intent, int,
		 * int)
		 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel separately from the normal onStartCommand handling to
		// facilitate cancelling
		if (intent != null) {
			final String action = intent.getAction();
			// An IntentService queues intents one by one, so a cancel handled only in
			// onHandleIntent would wait until the running job had finished; catching it here lets
			// the running loader or expander stop early.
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
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.IntentService#onDestroy()
		 */
	@Override
	public void onDestroy() {
        // While SAVING, loader holds the saver that savePlaylist created, so it is left to finish
        // rather than marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending()
                || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// May have been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over a playlist that was loaded anyway, so
                        // that playlist is dropped and currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							// Post back results
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed or was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expansion.
				final Playlist reference = currentPlaylist;
				if (reference != null) {
					String plid = reference.id;
					// All four resource ids must be supplied; an absent id defaults to 0, which
					// getStringArray cannot resolve and answers with Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the save flag set still
					// asks to save, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist;
					// Do the expansion
					if (cancelled) {
						// Returns before any resources are read, so no expander is built for this
						// request.
						playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, reference.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding so a cancel arriving on the
							// main thread can reach it through expander.cancel().
							expander = new Playlist.PlaylistExpander(reference.id, reference.title);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] trackTypes = res.getStringArray(trackTypes_res_id);
								// Copy the settings of the reference playlist
								expander.link = reference.link;
								expander.imageUrl = reference.imageUrl;
								expander.author = reference.author;
								expander.description = reference.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked before the result, because a cancelled expansion may still have
					// built a playlist, and that playlist is discarded.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// Update AudioService
						AudioService.onPlaylistExpanded(reference);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the reference only after AudioService
							// has been told about the reference.
							currentPlaylist = playlist;
							// Post back results
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is reached; a null playlist
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all fail here and go straight to the
		// error path below.
		boolean OK = (playlist != null && filename != null && !"".equals(filename));
		if (OK) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saver wrapping the playlist, which onDestroy then
            // leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					// Clearing OK sends an IOException down the same error path as bad input.
					OK = false;
				}
			}
		}

		if (!OK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Only the filename is attached; receivers fetch the playlist itself through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Post back results
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Either id may be null and is then left out, so receivers must check that an extra is
	 * present; the status extra is always set.
	 */
	private void broadcastError(String filename, String plid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
