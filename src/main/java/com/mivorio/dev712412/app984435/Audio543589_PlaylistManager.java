/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus goes into private SharedPreferences, so other components can poll
 * progress through readStatus and the is* helpers. Loading reads a file through
 * Playlist.PlaylistLoader, checks its age, hands the result to AudioService and stores it as the
 * static current playlist. Expanding builds a larger playlist from the current one plus four
 * string-array resources, replaces the current playlist and can then save it. Cancel requests are
 * acted on in onStartCommand on the main thread, and the worker checks the cancel flags after each
 * long step. Outcomes are reported as local broadcasts carrying filename, playlist id or status
 * extras.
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

public class Audio543589_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; written after a successful load or expand
	 * and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.ERROR";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String PREFERENCES_KEY = "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
    public static String getPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.";
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file read without
     * failure is accepted; an intent without this extra would get the 24-hour default in
     * onHandleIntent instead.
     */
    static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio543589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY,
    		Context.MODE_PRIVATE);
    	if (prefs != null) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The getString default only matters when the key is absent, and then UNKNOWN is kept
			// anyway, so this contains check is what decides the result.
			if (prefs.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(name);
			}
    	}
		return playlistStatus;
    }   
    
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
   
    static final Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static final boolean isExpanding(ContextWrapper context) {
		return  readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING)
	           || (status == PlaylistStatus.EXPANDING);
	}

    static final boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
    }
	
    /**
     * The clock is read before load, so the age includes the load time. Example: maxAge 86,400,000
     * and a timestamp 90,000,000 ms before the read give STALE and a null result. A timestamp in
     * the future (negative age) is also STALE unless maxAge is 0 or less. If the loader is
     * cancelled or fails, status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }
    
	/**
	 * Invalid input sets ERROR_SAVING and broadcasts an error without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts; the preference copy is what readStatus sees
	 * from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY,
    		MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the new status is stored before any broadcast
    			// that follows it.
    			editor.commit();
    		}
    	}
	}
    
	/**
	 * The status extra is taken from the field, so callers must call setStatus first, as every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
    
	public Audio543589_PlaylistManager() {
		super("Audio543589_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so that a save in progress is not marked cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isPending()) || (loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so pollers see activity at once.
			setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when the
	    	// extra is absent.
	    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	    		24 * 60 * 60 * 1000);
	    	if ((filename == null) || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}	
	    	Playlist playlist = loadPlaylist(filename, maxAge);
	    	// Cancellation wins even if a playlist was read; loadPlaylist may by now have set
	    	// FRESH and notified AudioService.
	    	if (cancelled || ((loader != null) && loader.isCancelled())
	    		|| ((expander != null) && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	if (playlist != null) {
	    	    if (playlist != null) {
	    	        Intent broadcastIntent = new Intent();
	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        setCurrentPlaylist(playlist);
	    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        broadcastManager.sendBroadcast(broadcastIntent);         
	    	    }
	    	    return;
	    	}
	    	else {
		        // Reaching here, status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
		        // the loader reported failure.
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);   
		        return;
	    	}
	    }
		else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	Playlist src = getCurrentPlaylist();
	    	String playlistId = null;
	    	Playlist dest = null;
	    	// Without a current playlist there is nothing to expand, and the final else reports
	    	// ERROR_EXPANDING with no playlist id.
	    	if (src != null) {
	    		playlistId = src.id;
		    	// Each id is 0 when its extra is missing; Resources.getStringArray throws
		    	// Resources.NotFoundException for an id it cannot resolve.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
		    	boolean save = (!"".equals(filename)) 
		    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, src.id);
		    		return;
		    	}
				else if (src != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the source id and title, and the metadata copied
						// below, so dest keeps the source's identity and details.
						expander = new Playlist.PlaylistExpander(src.id, src.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
					    	String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = src.description;
							expander.author = src.author;
							expander.imageUrl = src.imageUrl;
							expander.link = src.link;
							dest = expander.expand(files, titles, descriptions, 
					    		trackTypes).build();
						}
					}
				}
				// Checked after expand because a cancel from the main thread can arrive while
				// expand runs.
				if ((expander != null) && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		    	}
				if (dest != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the source playlist before the current playlist
					// is replaced with dest.
					AudioService.onPlaylistExpanded(src);
					if (dest != null) {
		    	        Intent broadcastIntent = new Intent();
		    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        setCurrentPlaylist(dest);
		    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
		    	        broadcastManager.sendBroadcast(broadcastIntent);         
					}
					// Saving comes after the EXPANDED broadcast, so listeners learn of the
					// expansion before the status moves to SAVING and SAVED.
					if (save) {
						savePlaylist(dest, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				}
				return;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
			}
        } 
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the playlist or
        	// filename is missing.
        	setStatus(PlaylistStatus.SAVING);
	        savePlaylist(getCurrentPlaylist(), 
	        	intent.getStringExtra(EXTRA_FILENAME));
        } 
        else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        } 
	}
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work. The intent is still passed to super, which queues it,
     * and onHandleIntent then ignores it. stopSelf leads to onDestroy, which cancels any pending
     * or running expander as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander !=  null) {
            		expander.cancel();
            	}
            	stopSelf();
            } 
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
