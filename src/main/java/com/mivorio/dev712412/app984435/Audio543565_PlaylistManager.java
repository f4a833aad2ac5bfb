/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome through local broadcasts. Load, expand and save are queued and
 * run one at a time on the IntentService worker thread in onHandleIntent. A cancel request is
 * acted on at once in onStartCommand on the main thread, which marks the running loader or
 * expander as cancelled. A successful load or expand stores its result in the static
 * currentPlaylist, which expand and save then read, so those two need a prior load or a call to
 * setCurrentPlaylist. Progress goes through setStatus into both a volatile field and
 * SharedPreferences, where the static readStatus helpers let other components read it.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543565_PlaylistManager extends IntentService {
	public Audio543565_PlaylistManager() {
		super("Audio543565_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them; it is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;		
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled; 
	
	/**
	 * Held in fields so that cancel and onDestroy, running on the main thread, can reach the job
	 * in progress; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	final static String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.action.CANCEL";
	
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager.broadcast.ERROR";	
		
	final static String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less means the file is accepted whatever its age; when the extra is
	 * absent, a load uses one day.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	
	private final static String PREFS_NAME		= "com.mivorio.dev712412.app984435.Audio543565.PlaylistManager";	
	private final static String STATUS_KEY = "STATUS";
			
	public static String getKeyPrefix() { return PREFS_NAME + "."; }	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored name goes through
	 * valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
	 * constant.
	 */
	final static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if(preferences.contains(Audio543565_PlaylistManager.STATUS_KEY)){
				statusToReturn = PlaylistStatus.valueOf(preferences.getString(
                        Audio543565_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return statusToReturn;
	}
	
	final static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	final static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}

	final static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Sets the max age to 0, so a load started with this intent accepts the file however old its
	 * timestamp is.
	 */
	final static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio543565_PlaylistManager.ACTION_LOAD, null, 
			context, Audio543565_PlaylistManager.class);
		intent.putExtra(Audio543565_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio543565_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
				
		// Obtained before any intent is handled; every broadcast below depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect even while the worker thread is busy with an earlier load or
				// expand.
				if(ACTION_CANCEL.equals(action)) {
					this.cancelled = true;
					if (null != this.loader) {
						this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				}
					if (null != this.expander) {
						this.expander.cancel();
					}
					stopSelf();
				}
			}
		}
		
		// Every intent, cancel included, is passed on so IntentService queues it; a queued cancel
		// reaches onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				if(ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long maxAge = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					Playlist playlist = null;
					// A null or empty filename sets ERROR_LOADING and broadcasts an error without
					// touching the loader.
					if(filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAge);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);						
						broadcastError(filename, null);
						return;
					}
					
					// Checked after loading returns, so a cancel that arrives mid-load discards
					// the result even if the file was read.
					if (this.cancelled || 
                            (null != loader && loader.isCancelled()) || 
                            (null != this.expander && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                Audio543565_PlaylistManager.currentPlaylist = playlist;
							    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when loadPlaylist returned null; EXTRA_STATUS tells
							// receivers why, for example STALE for a file two days old with a
							// one-day max age, or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else if(ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist playlist = null;					
					// A snapshot, so a concurrent setCurrentPlaylist cannot change which playlist
					// is expanded.
					final Playlist originalPlaylist = currentPlaylist;
					
					if (originalPlaylist != null) {						
						final String originalPlaylistId = originalPlaylist.id;

						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						boolean saveAfterExpanding = false;
						String filename = null;

						final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
						final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						filename = intent.getStringExtra(EXTRA_FILENAME);													
						// A null filename also passes this check and reads the flag; savePlaylist
						// then rejects it and reports ERROR_SAVING.
						if(!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						
						
						// Checked before any resources are read, so a cancel already received
						// skips the expansion entirely.
						if (this.cancelled) {							
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
							broadcastError(null, originalPlaylist.id);
							return;
						} else {
							if (originalPlaylist != null) {								
								final Resources res = getResources();
								if (res != null) {										
									this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                    if (null != this.expander) {
                                        files = res.getStringArray(files_res_id);
                                        titles = res.getStringArray(titles_res_id);
                                        descriptions = res.getStringArray(descriptions_res_id);
                                        trackTypes = res.getStringArray(trackTypes_res_id);

                                        this.expander.description = originalPlaylist.description;
                                        this.expander.imageUrl = originalPlaylist.imageUrl;
                                        this.expander.author = originalPlaylist.author;
                                        this.expander.link = originalPlaylist.link;

                                        // The expander is first given the original playlist's
                                        // description, image, author and link, then the four
                                        // arrays, and build returns the expanded playlist.
                                        playlist = this.expander.
                                                expand(files, titles, descriptions, trackTypes).
                                                build();
                                    }
								}
							}
						}

						// The expander can be cancelled from the main thread while expand runs;
						// its result is then discarded.
						if (this.expander != null && this.expander.isCancelled()) {								
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistId);							
						} else {
							if(playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is notified with the original playlist before
                                // currentPlaylist is replaced by the expanded one.
                                AudioService.onPlaylistExpanded(originalPlaylist);
								
								if(playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Audio543565_PlaylistManager.currentPlaylist = playlist;
								    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								    this.broadcastManager.sendBroadcast(broadcastIntent);
								}								
								// Saving follows the broadcast, so the status moves from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}

							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, originalPlaylistId);
							}
						}
					} else {
						// Without a current playlist there is nothing to expand, so the error
						// carries neither a filename nor an id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);							
						broadcastError(null, null);						
					}						
				} else if(ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);										
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if(ACTION_CANCEL.equals(action)) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough. The current time is taken before loading, so time spent reading does not count
	 * toward the age. For example, with a one-day max age (86,400,000 ms) and a timestamp two
	 * hours old, fileAge is 7,200,000, giving FRESH; a timestamp in the future gives a negative
	 * age and STALE unless maxAge is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader) {
			try {
				final long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);				
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long fileAge = currentTime - this.loader.timestamp;
					
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge) ) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);						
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise
     * this.loader is replaced by one wrapping the playlist, so onDestroy's SAVING check is what
     * keeps this save from being cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;

    	if (null == playlist || null == filename || "".equals(filename)) error = true;
    	else {
	    	setStatus(PlaylistStatus.SAVING);
	    	this.loader = new Playlist.PlaylistLoader(playlist); 
	    	if(null != this.loader) {
		    	try {
				    this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
	    	}
    	}
	    
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }  

    /**
     * commit writes synchronously, so the new status can be read through readStatus as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(STATUS_KEY, status);
    }    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    this.broadcastManager.sendBroadcast(broadcastIntent);
    }
        
    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
    
    /**
     * EXTRA_STATUS is read from the field, so callers set the status before calling this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so a save in progress is not marked
    	// cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (null != this.loader && (this.loader.isRunning() || this.loader.isPending())) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
    		}
    	}
    	if (null != this.expander && (this.expander.isRunning() || this.expander.isPending())) {
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    final static Playlist getCurrentPlaylist() { return Audio543565_PlaylistManager.currentPlaylist; }
	final static void setCurrentPlaylist(Playlist playlist) { Audio543565_PlaylistManager.currentPlaylist = playlist; }
}
