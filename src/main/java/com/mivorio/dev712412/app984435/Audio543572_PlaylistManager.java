/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in the static currentPlaylist, which other components read through getCurrentPlaylist.
 * Each request sets a status that is held in a volatile field and also committed to
 * SharedPreferences, so that the static helpers such as isLoading can read it from elsewhere.
 * Outcomes go out as local broadcasts whose actions all start with BROADCAST_PREFIX and carry
 * filename, playlist id or status extras. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it marks the current loader and expander so the request running on the worker
 * thread can see it and report cancellation.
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

public class Audio543572_PlaylistManager extends IntentService {
	/**
	 * Loaded, not-loaded, expanded, saved and error broadcasts append a suffix to this prefix, so
	 * receivers must register for the full action string.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager.broadcast";
	
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance; the IntentService stops once its
	 * queue drains, and the next instance still sees this value.
	 */
	private static Playlist currentPlaylist;

	public Audio543572_PlaylistManager() {
		super("Audio543572_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audio543572_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only when maxAgeMillisecs > 0.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the last saved status of the playlist manager from the stored preferences.
	 * @return The last saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if((prefs != null) && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			state = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}
	
    public static String getPreferencesName() {
      return PREFS_NAME + ".";
    }

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the STATUS extra. commit()
		// writes synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as both loading and saving: isLoading is true for LOADING or EXPANDING,
		// and isSaving is true for SAVING or EXPANDING.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + ".ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extras.STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(Extras.FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(Actions.CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// When the extra is absent, the default of 86400000 ms treats a file older than
				// one day as stale.
				long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load that is cancelled after
					// it finished still reports CANCELLED_LOADING.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; the status stays
							// at FRESH, as set in loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(Extras.FILENAME, filename);
							broadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported failure without
						// throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Extras.STATUS, status.name());
						broadcast.putExtra(Extras.FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if(Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					// A missing extra gives id 0, and Resources.getStringArray rejects 0 with
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.FILENAME);
					// An empty filename turns off saving, but a null filename still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean persist = "".equals(filename) ? false : intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expander takes the current playlist's metadata, and
								// expand adds the tracks of the resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before saving, so if the save
							// fails the expanded version is still kept.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, while the
						// status goes SAVING then SAVED or ERROR_SAVING.
						if(persist) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// The save uses whatever currentPlaylist holds when this request is taken off the
				// queue, not when it was sent.
				savePlaylist(currentPlaylist, filename);
			}
			else if(Actions.CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by this saving loader; onDestroy leaves it alone while
			// the status is SAVING, so a save in progress is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - (loader.timestamp);
					// With maxAge 86400000, a timestamp 3600000 ms old gives age 3600000, which is
					// FRESH. A timestamp in the future gives a negative age, and an age over the
					// limit is STALE; both return null.
					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only while it is running or pending and the status is not
		// SAVING; the expander is cancelled whenever it is running or pending.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private static class Actions {
		private static final String LOAD = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager.action.LOAD";
		private static final String EXPAND = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager.action.EXPAND";
		private static final String SAVE = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager.action.SAVE";
		private static final String CANCEL = "com.mivorio.dev712412.app984435.Audio543572.PlaylistManager.action.CANCEL";		
	}

	private static class Extras {
		private static final String PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.extra.";
		private static final String FILENAME = PREFIX + "FILENAME";
		private static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
		private static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		private static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		private static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		private static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		private static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		private static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
		private static final String STATUS = PREFIX + "STATUS";
	}
}
