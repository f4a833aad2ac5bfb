/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and records a PlaylistStatus in private
 * SharedPreferences, which the static helpers read back. Load reads a playlist file and makes it
 * the static current playlist. Expand rebuilds the current playlist from four string-array
 * resources and may then save it, and save writes the current playlist to a file. Cancel intents
 * are handled in onStartCommand on the main thread, so they can stop the loader or expander that
 * the worker thread is using.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543619_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev712412.app984435.Audio543619.PlaylistManager."; 
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";	
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so receivers must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev712412.app984435.PlaylistManager.";
	static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";	
	static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = 
		"com.mivorio.dev712412.app984435.Audio543619.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = 
		"STATUS";
		
	/**
	 * Static, so it outlives a single service instance; load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio543619_PlaylistManager() {
    	super("Audio543619_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component makes the intent go to this service whatever other receivers
    	// match the action.
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio543619_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }   
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day, so a file whose timestamp is
				// more than 86400000 ms old is reported as STALE.
				long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				// A null or empty filename ends the action with ERROR_LOADING, and a null filename
				// adds no filename extra to the error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading, so a cancel that arrives mid-load discards even a
				// successfully read playlist.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Set before the broadcast is sent, so receivers calling
				        // getCurrentPlaylist see the new playlist.
				        Audio543619_PlaylistManager.setCurrentPlaylist(playlist);
				        
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        
				        broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader reported failure.
					Intent broadcast = new Intent();
			    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        
		
			        broadcaster.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy, so the whole action works on one playlist even if setCurrentPlaylist
				// is called elsewhere meanwhile.
				Playlist savedPlaylist = currentPlaylist;
				if (savedPlaylist != null) {
					String playlistId = savedPlaylist.id;
					// An absent extra gives id 0, which getStringArray cannot resolve and answers
					// with Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);					
						return;
					} else if (savedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel the
							// expansion.
							expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built from id and title only, so the remaining
								// metadata is copied across before expanding.
								expander.link = savedPlaylist.link;
			                    expander.author = savedPlaylist.author;
			                    expander.description = savedPlaylist.description;
			                    expander.imageUrl = savedPlaylist.imageUrl;
								playlist = expander.expand(files, 
			                			titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel during expand yields CANCELLED_EXPANDING
					// instead of a current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);				
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
				        // AudioService receives savedPlaylist, the playlist as it was before
				        // expansion; the expanded one becomes current just after.
				        AudioService.onPlaylistExpanded(savedPlaylist);
				        
						Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        Audio543619_PlaylistManager.setCurrentPlaylist(playlist);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(broadcast);
				        
				        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
				        // first and then SAVED or ERROR.
				        if (save) {				        	
				        	savePlaylist(playlist, filename);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist savedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
		        // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
		        savePlaylist(savedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}	
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Created here so it exists before any intent reaches onHandleIntent.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
    	// A loader is left alone while status is SAVING, so a save in progress is not cancelled
    	// when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && loader != null && 
    			(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
	
	/**
	 * Reads the persisted value, so callers can check progress without a service instance, and the
	 * last status remains readable after the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
    	settings = contextWrapper.getSharedPreferences(
    			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Updates both the field used in broadcasts and the persisted copy read by getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = 
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * minReloadMillis is the maximum allowed age; 0 or less skips the staleness check.
	 */
	private Playlist loadPlaylist(String filename, long minReloadMillis) {		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long timeNow = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// For example, with a one-day limit of 86400000 ms, an age of 90000000 ms is
				// stale. A negative age, from a timestamp later than now, is also stale.
				long age = timeNow - loader.timestamp;
				// If stale, don't load it
				if (minReloadMillis > 0 &&
						(age < 0 || age > minReloadMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// FRESH is set and AudioService is notified only after both the cancel/failure
				// check and the staleness check pass.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both broadcasts and status changes need to be handled within this method,
		// as a save playlist can be called as both an external action, and
		// as part of expanding a playlist internally.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // Replaces any load-time loader with one holding this playlist; onDestroy skips
		    // cancelling it while status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so receivers can tell which step failed or was
        // cancelled.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }        
        broadcaster.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);	
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		// Compares the persisted status, so the result reflects the last setStatus call even from
		// a different service instance.
		loadingOrExpanding = status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		
		return loadingOrExpanding;
	}
	
	/**
	 * Same persisted-status comparison as isLoadingOrExpanding, with SAVING in place of LOADING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		savingOrExpanding = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		
		return savingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		expanding = status == PlaylistStatus.EXPANDING;
		
		return expanding;
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Written by load and expand on the worker thread; the field is static but not volatile.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	

}
