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

/**
 * PlaylistManager: a helper service to manage playlist loading, parsing, expanding
 * and saving, cancelling, and report on status.
 * 
 * A helper method is provided for starting a load.
 * 
 * Calling code should register a BroadcastReceiver to be notified of what
 * actually occurs in the service.
 */
public class Audio543585_PlaylistManager extends IntentService {
    
    // Prefix of the actions and broadcasts of this service
    private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.";

    // Actions PlaylistService can execute 
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.ERROR";

    // Needed for intents
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.extra.";

    /**
     * Parameters
     */
    
    // The prefix (package.class.) of the actions and broadcasts of this service
    public static String getPrefix() {
        // Every action and broadcast string starts with this prefix, so receivers can match on it.
        return PREFIX;
    }
    
    // IN: filename for saving or loading
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // IN: resID for array of paths to files
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    // IN: resID for array of titles for each file
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    // IN: resID for array of descriptions for each file
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // IN: resID for array of types for each file
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    // IN: maximum allowed age in milliseconds for a cached playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // IN: whether to save after expanding or not.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // OUT: status name
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // OUT: playlist ID
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    

    // SharedPreferences names and keys
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
        
    // static current playlist, kept across load/expand/save
    private static Playlist currentPlaylist;
    
    // Members
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Nothing clears cancelled, so it stays set
     * for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	    
    /**
     * The name given to super names the worker thread that runs onHandleIntent, one queued intent
     * at a time.
     */
    public Audio543585_PlaylistManager() {
        super("Audio543585_PlaylistManager");
    }
    
    /**
     * Intent factory for loading a Playlist
     * 
     * @param context the Activity/Service context
     * @param filename the pathname to the file to load
     * @return an Intent with appropriate action & extras
     */
    static Intent makeLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, so any readable file counts
        // as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Get the value stored in package preferences for the status key
     * 
     * @param caller the caller
     * @return PlaylistStatus or == UNKNOWN 
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        
    	// The stored string must be a PlaylistStatus name, because valueOf throws
    	// IllegalArgumentException for any other value.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null && prefs.contains(KEY_STATUS)) {
	    	status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
    }
    
    /**
     * Is status == EXPANDING?
     * 
     * @param caller The caller
     * @return true if PlaylistStatus == EXPANDING
     */
    static boolean isExpanding(ContextWrapper caller) {
    	return getStatus(caller) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is status == LOADING or EXPANDING?
     * 
     * @param caller The caller
     * @return true if PlaylistStatus == LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
    	PlaylistStatus status = getStatus(caller);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is status == SAVING or EXPANDING?
     * 
     * @param caller The caller
     * @return true if PlaylistStatus == SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
    	PlaylistStatus status = getStatus(caller);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Get the current playlist - locally cached during load/expand
     * 
     * @return the currently-loaded playlist, if any
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while status is SAVING, so a write in
        // progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                // The 86400000 ms default (24 hours) applies only when the extra is absent.
                // makeLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the read returns, so a cancelled load reports
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success. The not-loaded path keeps
                        // the previous playlist.
                        currentPlaylist = playlist;
                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(in);
                    }
                } else {
                	
                	// Not loaded for some reason - broadcast that state
                	
                    Intent in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. A
                    // read that failed without an exception leaves it at LOADING.
                    in.putExtra(EXTRA_STATUS, status.name());
                    in.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(in);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlistToExpand = currentPlaylist;
    			
    			if (playlistToExpand == null) {
    				// Set the error state & broadcast error
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
    			}

                Playlist playlistExpanded = null;
                
                // The id is kept before expansion because currentPlaylist is replaced below. Error
                // broadcasts report this pre-expansion id.
                String originalPlaylistId = playlistToExpand.id;
                // Each ID defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an ID that does not exist, so callers must pass all four arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the "" check (!"".equals(null) is true). savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else {
  	                if (playlistToExpand != null) {
            
  	                    // Expand within the current service context
  	                	
  	                	Resources res = getResources();
  	                	if (res != null) {
  		                	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
  		                    if (expander != null) {
  		                        String[] filePaths = res.getStringArray(filesResID);
  		                        String[] titles = res.getStringArray(titlesResID);
  		                        String[] descriptions = res.getStringArray(descriptionsResID);
  		                        String[] trackTypes = res.getStringArray(typesResID);
  		                        
  		                        // The metadata is copied so the expanded playlist keeps
  		                        // the texts of the one it came from.
  		                        expander.description = playlistToExpand.description;
  		                        expander.author = playlistToExpand.author;
  		                        expander.imageUrl = playlistToExpand.imageUrl;
  		                        expander.link = playlistToExpand.link;
  		                        playlistExpanded = expander.expand(filePaths, titles, descriptions, trackTypes).build();
  		                    }
  	                	}
  	                }
                }
                
                if (expander != null && expander.isCancelled()) {
                	// Set the cancelled state & broadcast it
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                
                if (playlistExpanded != null) {
                	
                	// The status is committed before broadcasting, so a receiver that calls
                	// getStatus sees EXPANDED.
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService gets the playlist as it was before expansion, while the
                	// broadcast carries the expanded playlist's id.
                	AudioService.onPlaylistExpanded(playlistToExpand);
                	
                    if (playlistExpanded != null) {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistExpanded;
                        
                        // Broadcast the ID of the expanded playlist
                        
                        in.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        localBroadcastManager.sendBroadcast(in);
                    }
                    
 	                // Saving moves the status through SAVING to SAVED or ERROR_SAVING, overwriting
 	                // EXPANDED.
 	                if (saveAfterExpanding) {
 	                	// Save to the passed-in filename
                        savePlaylist(playlistExpanded, filename);
 	                }
                } else {
                	// Set the error state & broadcast error
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

            	setStatus(PlaylistStatus.SAVING);
            	
                Playlist playlist = currentPlaylist;
    			String filename = intent.getStringExtra(EXTRA_FILENAME);

    			savePlaylist(playlist, filename);
    			
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once.
        // onHandleIntent would only reach the CANCEL intent after the current load or expand had
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy cancels the loader and expander again. The CANCEL intent still goes to
            // super and later reaches onHandleIntent, which does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Load the saved playlist; only returns it if it was loaded fresh.
     * 
     * @param filename the full absolute path to a playlist file
     * @param maxAgeMillisecs the max age in millisecs of a playlist that is still "fresh"
     * @return the loaded playlist, or null if unable to load for some reason
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            // The start time is taken before reading, so the time spent reading the file does
	            // not add to the playlist's age.
	            long start = System.currentTimeMillis();
	            loader.load(Audio543585_PlaylistManager.this, filename);
                // A cancelled or failed read returns null without changing the status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
	                // For example, a timestamp 1000 ms before start gives age 1000, which is fresh
	                // under the 86400000 default. A timestamp after start gives a negative age,
	                // which counts as stale. A limit of 0 or less skips both checks.
	                long age = start - loader.timestamp;
	            	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	            		// Set the "stale" state
	            		setStatus(PlaylistStatus.STALE);
	            	}
		            else {
		            	playlist = loader.getPlaylist(this);
		            	// Assume it loaded fine since there was no Exception, 
		            	// so set the "fresh" state
		            	setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
		            }
	            }
	        } catch (FileNotFoundException ffe) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    /**
     * Save the playlist
     * 
     * @param filename the full pathname to the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	// A null playlist, or a null or empty filename, yields ERROR_SAVING and an error
    	// broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {

	    	setStatus(PlaylistStatus.SAVING);

            // Start with a fresh loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
            	
                loader.save(Audio543585_PlaylistManager.this, filename);
                
                // Nothing much else to do here, except set state & broadcast it
                
                setStatus(PlaylistStatus.SAVED);
                // The status is set before broadcasting, so receivers read SAVED.
                broadcastSaved(filename);
                
            } catch (IOException ioe) {
            	
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
            }               
        } else {
        	
        	// Improper call - playlist or filename missing
        	
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
    }
    
    /**
     * Set the current value for status, and save it to SharedPreferences
     */
    private void setStatus(PlaylistStatus status) {
    	
        // Remember this internally for fast access
        this.status = status;
        
    	// Save for access across Activities
         saveStatus(KEY_STATUS, status);
    }
    
    /**
     * Saved - done by PlaylistService
     * @param filename the file just written
     */
    private void broadcastSaved(String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(in);
    }
    
    /**
     * Error - done by PlaylistService
     * @param filename the filename related to the error (load or save).
     * @param playlistId the ID of the playlist related to the error, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status current at send time, so callers set the status before
        // calling this.
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(in);
    }
    
    /**
     * Save the value for status to preferences
     * 
     * @param key the preferences key
     * @param status the PlaylistStatus enum value to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
		    	String value = status.name();
		        prefsEditor.putString(key, value);
		        // commit writes synchronously. It is called from onHandleIntent, on the worker
		        // thread.
		        prefsEditor.commit();
		    }
	    }
    }
}
