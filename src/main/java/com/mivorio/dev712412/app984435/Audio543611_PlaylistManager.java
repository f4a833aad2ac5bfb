/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and keeps a progress status in shared preferences, so
 * other components can poll it through the static isLoading, isExpanding and isSaving checks. A
 * load reads a playlist file, accepts it only if it is recent enough, and publishes it as the
 * static current playlist. An expand builds a larger playlist from the current one plus four
 * string-array resources and may then save it. A cancel request takes effect at once in
 * onStartCommand, which flags the service and the active loader or expander; the worker checks
 * these flags between steps.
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

public class Audio543611_PlaylistManager extends IntentService {

	/**
	 * Also forms the tail of the shared-preferences file name, so changing it loses any previously
	 * persisted status.
	 */
	static final String action = "PlaylistManager";
	/**
	 * Each action and broadcast name is the common prefix plus a suffix; senders and receivers
	 * must use these constants rather than literal strings.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Package-private, so only code in this package can name the file to load or save.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TAG = Audio543611_PlaylistManager.class.getSimpleName();
	/**
	 * Preferences file that holds the single "STATUS" entry written by setStatus and read by
	 * readStatus.
	 */
	private static final String prefsName = "com.mivorio.dev712412.app984435." + "Audio543611." + action;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance; it is replaced after each successful
	 * load or expand and read by the next expand or save request.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. Once set, cancelled is not cleared within
     * this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio543611_PlaylistManager() {
		super(TAG);
	}

	/**
	 * Builds a load request with a max age of zero, which makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist only if the loader neither failed nor was cancelled and the file
	 * is young enough; otherwise it returns null with a status explaining why. On cancel or silent
	 * failure the status is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
	        try {
		        // Taken before the load, so the time spent reading does not count towards the age.
		        long now = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	                // Example: a max age of 86400000 and a timestamp two hours back gives 7200000,
	                // which is FRESH. A timestamp later than now gives a negative age, which is
	                // STALE.
	                long ageMillis = now - playlistLoader.timestamp;
	                // a max age of zero or less accepts a playlist of any age
	    	        if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	    	        	playlist = playlistLoader.getPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
	                    // The audio service is told before the caller broadcasts
	                    // BROADCAST_PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded(playlist);
	    	        }
	    	        else {
	    	        	setStatus(PlaylistStatus.STALE);
	    	        }
	            }
	        } catch (FileNotFoundException ex) {
	            // A missing file is reported separately from other read errors, so receivers can
	            // tell the two apart.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, 0);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. A successful save returns early with SAVED and a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // The loader is replaced, so onDestroy and cancellation act on this save rather than
	        // on any earlier load.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
		        try {
		            playlistLoader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
			        return;
		        } catch (IOException ex) {
		        	ex.printStackTrace();
		        }
	        }
		}
        setStatus(errorStatus);
    	broadcastError(filename, null);
    }

	/**
	 * Keeps the field and the persisted copy in step; static callers only ever see the persisted
	 * copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(prefsName, 0);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so a status is stored before any broadcast that
	            // follows it.
	            editor.commit();
	        }
	    }
    }

	/**
	 * The filename or playlist id is added only when it is non-null; load errors pass a filename
	 * and expand errors pass an id.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Broadcasts stay inside this process; receivers must register with the same
	    // LocalBroadcastManager.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a write
        // is not abandoned part-way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, a file older than 86400000 ms (24 hours) is treated as STALE.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation wins over a loaded playlist: even a successful load is reported
	                // as CANCELLED_LOADING if a cancel arrived meanwhile.
	                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
	                        if (playlist != null) {
	                            if (playlist != null) {
	                                Intent anInt = new Intent();
	                                anInt.setAction(BROADCAST_PLAYLIST_LOADED);
	                                anInt.addCategory(Intent.CATEGORY_DEFAULT);
	                                currentPlaylist = playlist;
	                                anInt.putExtra(EXTRA_FILENAME, filename);
	                                anInt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        		broadcastManager.sendBroadcast(anInt);
	                            }
	                        }
	                        else {
	                        	// Covers STALE, NOT_FOUND, ERROR_LOADING and loader failure; the
	                        	// status extra tells receivers which one.
	                        	Intent anInt = new Intent();
	            				anInt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            				anInt.addCategory(Intent.CATEGORY_DEFAULT);
	            				anInt.putExtra(EXTRA_STATUS, status.name());
	            				anInt.putExtra(EXTRA_FILENAME, filename);
	            		        broadcastManager.sendBroadcast(anInt);
	                        }
	                	}
	                else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	            }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
    	        	setStatus(PlaylistStatus.EXPANDING);
    	            // Expansion always starts from the static current playlist, so a load must
    	            // have succeeded first; otherwise it ends at ERROR_EXPANDING.
    	            Playlist playlist = currentPlaylist;
    	            Playlist originalPlaylist = playlist;
    	            String playlistId;
    	            if (playlist != null) {
    	                playlistId = playlist.id;
    	                // All four array resource ids must be supplied, because each one is passed
    	                // to getStringArray.
    	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	                String filename = intent.getStringExtra(EXTRA_FILENAME);
    	                boolean shouldSave = false;
    	                // An empty filename turns saving off. A null filename still reads the
    	                // flag, and a save requested that way then fails with ERROR_SAVING.
    	                if (!"".equals(filename)) {
    	            		shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, shouldSave);
    	                }
    	                // A cancel that arrived before expansion starts stops it here; no
    	                // resources are read.
    	                if (cancelled) {
    	                    playlist = null;
    	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                	broadcastError(null, playlistId);
    	                	return;
    	                }
    	                else {
    	                    if (playlist != null) {
    		                    Resources resources = getResources();
    		                    if (resources != null) {
    			                    // The expander copies id, title, author, image URL,
    			                    // description and link from the current playlist, so the built
    			                    // playlist keeps its identity.
    			                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    			                    if (playlistExpander != null) {
    		                            String[] files = resources.getStringArray(filesResId);
    		                            String[] titles = resources.getStringArray(titlesResId);
    		                            String[] descriptions = resources.getStringArray(descriptionsResId);
    		                            String[] trackTypes = resources.getStringArray(trackTypesResId);
    			                    	playlistExpander.author = playlist.author;
    			                    	playlistExpander.imageUrl = playlist.imageUrl;
    			                    	playlistExpander.description = playlist.description;
    			                    	playlistExpander.link = playlist.link;
    			                    	playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    				                }
    			                    else {
    			                        playlist = null;
    			                    }
    		                    }
    		                    else {
    		                        playlist = null;
    		                    }
    	                    }
    	                    else {
    	                        playlist = null;
    	                    }
    	                }
    	                // A cancel during expansion discards the built playlist and reports
    	                // CANCELLED_EXPANDING.
    	                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
    	                    if (playlist != null) {
    		                    setStatus(PlaylistStatus.EXPANDED);
    		                    // The audio service receives the playlist as it was before
    		                    // expansion, while currentPlaylist and the broadcast id switch to
    		                    // the expanded one.
    		                    AudioService.onPlaylistExpanded(originalPlaylist);
    		                    if (playlist != null) {
    		                        Intent anInt = new Intent();
    		                        anInt.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		                        anInt.addCategory(Intent.CATEGORY_DEFAULT);
    		                        currentPlaylist = playlist;
    		                        anInt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                		broadcastManager.sendBroadcast(anInt);
    		                    }
    		                    if (shouldSave) {
    		                    	// Saves the expanded playlist; savePlaylist then moves the
    		                    	// status from EXPANDED to SAVED or ERROR_SAVING.
    		                    	savePlaylist(playlist, filename);
    		                    }
    	                    }
    	                    else {
    		                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    		                	broadcastError(null, playlistId);
    	                    }
    	                }
    	                else {
    	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                	broadcastError(null, playlistId);
    	                }
    	                return;
    	            }
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            broadcastError(null, null);
                }
                else {
                    if (ACTION_SAVE.equals(action)) {
        	        	// savePlaylist sets SAVING again, but only after checking its arguments.
        	        	setStatus(PlaylistStatus.SAVING);
                    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else {
                        if (ACTION_CANCEL.equals(action)) {
                            // cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                // The cancel intent is still handed to super and queued, where onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
