/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The playlist being worked on lives in the
 * static currentPlaylist. Expand and save both read that field, so a successful load or a
 * setCurrentPlaylist call must come first. Every step records its PlaylistStatus in a volatile
 * field and commits it to private SharedPreferences, which is what the static isLoading, isSaving
 * and isExpanding checks read. Cancellation arrives through onStartCommand on the main thread,
 * where it flags the loader or expander that is currently running.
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

public class Audio543556_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX				= "com.mivorio.dev712412.app984435.Audio543556.PlaylistManager.";
	private static final String EXTRA_PREFIX				= "com.mivorio.dev712412.app984435.PlaylistManager.";
	public static final String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE 					= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND 				= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL 				= ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR 				= ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS 			= EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME 			= EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	// removes trailing '.'
    /**
     * This default applies when a load intent carries no EXTRA_MAX_AGE_MILLISECS; a value of 0 or
     * less turns the age check off.
     */
    public static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;	// 1 day in ms
    private static final String PREF_STATUS = "STATUS";
    /**
     * The field is static so the result outlives this service instance, which IntentService stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears this flag, so once a cancel arrives, every later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio543556_PlaylistManager() {
        super( "Audio543556_PlaylistManager" );
    }
    
    /**
     * Passing 0 for the max age means a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio543556_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = infinite
    	return loadIntent;
    }
    
    /**
     * Returns null when the playlist is stale, cancelled, failed, missing or unreadable, and the
     * stored status tells which of these happened. If the loader is cancelled or fails without
     * throwing, the status stays as the caller left it. The age is measured from a time taken
     * before the load. A negative age (timestamp in the future) also counts as stale. For example,
     * a playlist saved two days ago with a one-day maximum gives STALE. AudioService is notified
     * only for a fresh playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
	        try {
	        	long now = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
	                long age = now - loader.timestamp;
	                if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
		            	playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	            	}
				}
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context ) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if( preferences != null && preferences.contains(PREF_STATUS) ) {
            foundStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return foundStatus;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE intents operate on.
     */
    static void setCurrentPlaylist( Playlist newPlaylist ) {
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING and an
     * error broadcast, without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
    	} else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader != null ) {
	            try {
					loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastSaved( filename );
	            } catch (IOException e) {
	                e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
            }
    	}
    }
    
    /**
     * commit writes synchronously, so readStatus from any context sees the new status as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(PREF_STATUS, newStatus);
    }
    
    private void broadcastSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if( preferences != null ) {
	        SharedPreferences.Editor preferencesEditor = preferences.edit();
	        if( preferencesEditor != null ) {
	        	preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
	        }
        }
    }


    /**
     * EXTRA_STATUS carries the current status name so receivers can tell which step failed; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,this.status.name());
        if( filename != null ) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader running a save is left to finish; otherwise any running or pending loader and
        // expander are cancelled before the service goes away.
        if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( loader.isRunning() || loader.isPending() ) ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
        }
        if ( this.expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            this.expander.cancel();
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
                // A missing extra falls back to the one-day limit, while createLoadIntent's
                // explicit 0 disables the limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns; any one of the three flags
                    // turns the result into CANCELLED_LOADING.
                    if (cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    } else if (loadedPlaylist == null) {
                	    // A null result without cancellation still produces a broadcast, and its
                	    // status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                	    // ERROR_LOADING.
                	    Intent loadedIntent = new Intent();
                	    loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS,status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(loadedIntent);
    			    } else {
    				    if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local snapshot means the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                } else {
                    final String playlistId = sourcePlaylist.id;
                    // The array ids default to 0 when absent; getStringArray cannot resolve 0, so
                    // each id extra is required for expansion to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, sourcePlaylist.id );
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(sourcePlaylist,filesResId,titlesResId,descriptionsResId,trackTypesResId);
                    }
                    if ( (expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null,playlistId );
                    } else if( expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist is then
                        // replaced by the expanded one before the broadcast goes out.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds at this point; savePlaylist sets
                // SAVING again for its own path.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist( currentPlaylist, filename );
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Builds a new playlist from four parallel string-array resources (files, titles,
     * descriptions, track types), carrying over the source id and title. The expander is stored in
     * a field so onStartCommand and onDestroy can cancel it mid-run. Returns null when the source
     * playlist or the resources are null.
     */
    private Playlist expandPlaylist( final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId ) {
        Playlist expandedPlaylist = null;
        if( playlist != null ) {
	        Resources res = getResources();
	        if( res != null ) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title );
                if( expander != null ) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    // The expanded playlist keeps the source's description, image, author and
                    // link.
                    expander.description = playlist.description ;
                    expander.imageUrl = playlist.imageUrl ;
                    expander.author = playlist.author ;
                    expander.link = playlist.link ;
                    expandedPlaylist = expander.expand(files,titles,descriptions,types).build();
                }
	        }
        }
        return expandedPlaylist;
    }
	
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches the job
	 * already running instead of waiting behind it in the worker queue. The cancel intent is still
	 * passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if( this.loader != null ) {
	                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
				if( this.expander != null ) {
	                this.expander.cancel();
				}
	            // The service is stopped after flagging, and onDestroy then repeats the
	            // cancellation for any loader or expander that is still active.
	            stopSelf() ;
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

}
