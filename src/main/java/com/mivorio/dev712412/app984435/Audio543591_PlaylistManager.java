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
 * Loads, expands and saves playlists, one intent at a time.  The result of 
 * each of these operations is broadcast to any interested receivers.
 */
public class Audio543591_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with the value returned by getPrefix(). The extra
	 * names do not include the "Audio543591." segment.
	 */
	public static final String ACTION_LOAD = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_CANCEL = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED =  
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =  
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = 
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * This flag is never reset. Once a cancel arrives, every later intent handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so the playlist outlives the service instance. Expand and save work on
     * whatever this holds at the time.
     */
    private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio543591_PlaylistManager() {
		super("Audio543591_PlaylistManager");
	}

    /**
     * Create an intent to load the playlist with the given 
     * <code>filename</code>.  The playlist is loaded whatever its age.
     * 
     * <p/>
     * Once the playlist has been loaded, the result is broadcast as 
     * {@link Audio543591_PlaylistManager#ACTION_PLAYLIST_LOADED} or
     * {@link Audio543591_PlaylistManager#ACTION_PLAYLIST_NOT_LOADED}.
     * 
     * @param context The context for the intent.
     * @param filename The name of the file used to store and load the playlist.
     * 
     * @return The intent set up to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist ignore the file's age. Without this extra,
        // onHandleIntent uses one day (24 * 60 * 60 * 1000 = 86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	/**
	 * Synchronously load the given playlist.
	 *
	 * @param filename The name of the file used to store and load the playlist.
	 * @param maxAgeMilliSeconds The maximum age for the playlist to be 
	 * loaded.  Playlists older than this age are considered stale, and are 
	 * not loaded.  If this value is zero or negative, the age is ignored.
	 * 
	 * @return The loaded playlist, or <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// The age is measured from the start of the request. For example, with a max age
				// of 86,400,000, a file stamped 90,000,000 ms earlier is stale.
				long loadTimestamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// If the load is cancelled or fails here, the status is left unchanged (normally
				// LOADING) and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long fileAge = loadTimestamp - loader.timestamp;

					// A negative age (a file timestamp in the future) counts as stale unless the
					// age check is disabled.
					if (maxAgeMilliSeconds <= 0L || 
							(fileAge >= 0L && fileAge <= maxAgeMilliSeconds)) {

						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						
						setStatus(PlaylistStatus.STALE);
						
					}
					
				}
				
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so a NOT_LOADED receiver can tell it apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * Read the current status of the manager from shared preferences, returning 
     * {@link PlaylistStatus#UNKNOWN} if shared preferences for the manager are 
     * not available or no status has been saved.
     * 
     * @return The current status of the manager, or <code>PlaylistStatus.UNKNOWN</code>.
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This must be the same preferences name that writeStatus uses.
		SharedPreferences preferences = 
				context.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager", 
						Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusString = 
						preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws on unknown names, so renaming a PlaylistStatus constant breaks
				// statuses that were already stored.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}

    /**
     * Returns the prefix of the intent actions of this manager.
     *
     * @return The prefix of the intent actions.
     */
	public static String getPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.";
	}

    /**
     * Sets the current (or active) playlist to the given {@link Playlist}.  The 
     * playlist is not affected in any other way.
     * 
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * Synchronously save the given playlist.
	 * 
	 * @param playlist The playlist to be saved.
	 * 
	 * @param filename The name of the file used to store and load the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Null or empty input is reported as a save error without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the shared loader, so a cancel or destroy during the save sees this
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		
	}

	/**
	 * Sets the current status and writes that status into the current 
	 * preferences for this manager.
	 * 
	 * @param status The new current status.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// Each status change is also persisted, so other components can poll it through
		// readStatus.
		writeStatus("STATUS", status);
		
	}
	
	/**
	 * Broadcast an intent indicating that the playlist was saved.
	 * 
	 * @param filename The name of the file into which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
		
	}
	
	/**
	 * Write the name of <code>value</code> into the preferences for the 
	 * current manager.
	 * 
	 * @param key The key under which the given value should be written.
	 * @param value The new value to write.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		
		SharedPreferences preferences = 
				getSharedPreferences("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager", 
						Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString(key, value.name());
				
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * Broadcast an intent indicating that an action failed or was cancelled, 
	 * together with the current status.
	 * 
	 * @param filename The name of the file used to store and load the playlist, 
	 * or <code>null</code>.
	 * @param playlistId The identifier of the playlist, or <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the status at the moment of the call, so callers must call
        // setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
		
	}

    /**
     * Access the current playlist for the manager, which will be <code>null</code> 
     * until a playlist has been set, loaded or expanded.
     * 
     * @return The current playlist for the manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check whether the manager is currently expanding a playlist.  The statuses 
     * considered are {@link PlaylistStatus#EXPANDING}.  This 
     * method uses the currently-saved status from shared preferences.
     * 
     * @return <code>true</code> if the manager is currently expanding a playlist, or 
     * <code>false</code> if the manager does not provide a status or is in some 
     * other status.
     */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether the manager is currently expanding or loading a playlist.  
	 * The statuses considered are 
	 * {@link PlaylistStatus#LOADING} and {@link PlaylistStatus#EXPANDING}.  This 
	 * method uses the currently-saved status from shared preferences.
	 * 
	 * @return <code>true</code> if the manager is currently expanding or loading a 
	 * playlist, or <code>false</code> if the manager does not provide a status 
	 * or is in some other status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether the manager is currently expanding or saving a playlist.  
	 * The statuses considered are 
	 * {@link PlaylistStatus#SAVING} and {@link PlaylistStatus#EXPANDING}.  This 
	 * method uses the currently-saved status from shared preferences.
	 * 
	 * @return <code>true</code> if the manager is currently expanding or saving a playlist, 
	 * or <code>false</code> if the manager does not provide a status or is in some 
	 * other status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is not cancelled on destroy, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle each intent passed in to the service with {@link Context#startService}.  Since 
	 * this class extends {@link IntentService}, the system handles these intents sequentially.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// This is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);

				} else {
					
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

					// A cancel can arrive on the main thread at any point during loadPlaylist, so
					// all three flags are checked afterwards.
					if (!cancelled && 
                            (loader == null || !loader.isCancelled()) && 
                            (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is set before sending, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
                            }
							
						} else {

                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // if the loader was cancelled or failed.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);

                        }
	
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					}
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
                // Expanding works on the current playlist, so a playlist must have been loaded or
                // set first. Otherwise the result is ERROR_EXPANDING with no id.
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                
				if (inputPlaylist != null) {
					
					// The id is captured here for the error broadcasts below.
					String inputPlaylistId = inputPlaylist.id;
			
					// A missing resource id defaults to 0, and Resources.getStringArray throws
					// NotFoundException for 0. All four extras are therefore required.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, inputPlaylist.id);
						
						return;
						
					} else {

                        if (inputPlaylist != null) {

                            Resources resources = getResources();
                            if (resources != null) {
                                
                                String[] audioFiles = null;
                                String[] audioTitles = null;
                                String[] audioDescriptions = null;
                                String[] trackTypes = null;

                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                
                                if (expander != null) {

                                    audioFiles = resources.getStringArray(resIdFiles);
                                    audioTitles = resources.getStringArray(resIdTitles);
                                    audioDescriptions = resources.getStringArray(resIdDescriptions);
                                    trackTypes = resources.getStringArray(resIdTrackTypes);

                                    // These fields are copied so the expanded playlist keeps the
                                    // input's metadata.
                                    expander.description = inputPlaylist.description;
                                    expander.link = inputPlaylist.link;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;

                                    outputPlaylist = expander.expand(audioFiles, audioTitles, 
                                            audioDescriptions, trackTypes).build();
                                }
							}
						}
						
					}

                    // The expander may have been cancelled from the main thread while build() ran.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, inputPlaylistId);
						
					} else {
						
						if (outputPlaylist != null) {
						
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if (outputPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is updated before the broadcast so
                                // receivers see the expanded playlist.
                                currentPlaylist = outputPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

							// Saving happens after the EXPANDED broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(outputPlaylist, filename);
							}
							
						} else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, inputPlaylistId);
							
						}
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            
            String action = intent.getAction();
            
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches work already running on the worker thread. The CANCEL intent itself is still
            // queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
    
                if (expander != null) {
                    expander.cancel();
                }
    
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader and expander.
                stopSelf();
            }
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
