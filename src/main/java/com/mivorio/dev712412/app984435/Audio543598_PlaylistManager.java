/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the work
 * by the intent action LOAD, EXPAND, SAVE or CANCEL. Each step writes a PlaylistStatus to private
 * SharedPreferences, so other components can follow progress through the static getStatus and
 * is... helpers. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The working playlist lives in a static field: LOAD fills it, EXPAND reads it as a
 * template and replaces it, and SAVE writes it out. CANCEL is handled in onStartCommand on the
 * calling thread, which marks the active loader and expander cancelled; onHandleIntent checks
 * those marks after its long steps.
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

public class Audio543598_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names here start with this text. The preferences file name is the same
	 * text without the trailing dot, while extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.";
	}

	// Active playlist
	private static Playlist currentPlaylist;
	/* package */static Playlist getCurrentPlaylist() { return Audio543598_PlaylistManager.currentPlaylist; }

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Keeps the in-memory copy, which onDestroy and the broadcast extras read, in step with the
	 * persisted copy that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread. Each load, save or expand replaces the previous instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancelling the loader is skipped while the status is SAVING, so a save already under way is
	 * not cut off. An expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// Stop I/O-bound processes
		if(this.status != PlaylistStatus.SAVING)
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	public Audio543598_PlaylistManager() { 
		super("Audio543598_PlaylistManager");
	}
	
	// BG thread only
	// Loads an entire playlist (as a single object graph)
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load() runs so that a CANCEL arriving mid-load can reach it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed load leaves the status unchanged, normally LOADING, and
				// returns null.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Verify age
					final long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age
					// (timestamp in the future) counts as stale. For example, with 86400000 ms (24
					// h) and a file saved 25 h ago, the age is 90000000 and the status becomes
					// STALE with no playlist returned.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						this.setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						// Load succeeded - put playlist into service
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass; otherwise a missing file would be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) { 
				ioe.printStackTrace(); 
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		}
		return playlist;
	}
	
	// BG thread only
	// Saves an entire playlist (as a single object graph)
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, a null filename or an empty filename skips saving and reports
		// ERROR_SAVING with an error broadcast.
		if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader in the field. A CANCEL still marks this one cancelled, but
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, playlistFilename);
					this.setStatus(PlaylistStatus.SAVED);
					
					// Save succeeded, notify client
					Intent i = new Intent();
					i.setAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcaster.sendBroadcast(i);
				}
				catch (IOException ioe) {
					ioe.printStackTrace(); 
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				} 
			}
		}
		else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the failure status first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}
	
	// Determine the status of the playlist manager from the persisted status.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the last persisted value, which can be one written by an earlier instance of this
		// service.
		PlaylistStatus _status = getStatus(contextWrapper);
		return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);
		return (_status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);
		return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
	}
	
	// Sets the current playlist
	static void setCurrentPlaylist(Playlist p) {
		Audio543598_PlaylistManager.currentPlaylist = p;
	}
	
	// BG thread only
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    // IntentService runs these one at a time, in arrival order, on one worker thread.
		    final String action = intent.getAction();
		    if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.LOAD".equals(action)) {
		    	this.setStatus(PlaylistStatus.LOADING);
		        final String playlistFilename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
		    	// Without the extra, the limit is 86400000 ms (24 h). createLoadIntent sends 0,
		    	// which turns the age check off.
		    	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	
		    	// A null or empty filename moves straight to ERROR_LOADING without touching the
		    	// loader.
		    	if(playlistFilename != null && !"".equals(playlistFilename)) {
			    	Playlist p = this.loadPlaylist(playlistFilename, maxAgeMillis);
			    	
			    	// Checked after loading, so a CANCEL that arrived during the load wins over
			    	// its result. The status becomes CANCELLED_LOADING and the playlist is
			    	// discarded.
			    	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(playlistFilename, null);
			    		return;
			    	}
		
			    	if(p != null) {
			    		this.setCurrentPlaylist(p);
	
			    		if(p != null) {
			    			// Load succeeded, notify client
			                Intent i = new Intent();
			                i.setAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFilename);
			                i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", p.id);
			                broadcaster.sendBroadcast(i);
			    		}
			    	}
			    	else {
			    		// Load failed, notify client
			            Intent i = new Intent();
			            // The STATUS extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or
			            // a still-LOADING failed load apart.
			            i.setAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
			            i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFilename);
		                broadcaster.sendBroadcast(i);
			        }
		    	}
		    	else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(playlistFilename, null);
		    		return;
		    	}
		    }
		    else if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.EXPAND".equals(action)) {
		    	this.setStatus(PlaylistStatus.EXPANDING);
		    	// The template must already be set by an earlier LOAD or setCurrentPlaylist; a
		    	// null template gives ERROR_EXPANDING with no filename or id.
		    	final Playlist template = Audio543598_PlaylistManager.currentPlaylist;
		    	
		    	if(template != null) {
			    	Playlist playlist = null;
			    	final String templateId = template.id;
			    	
			    	// A missing id extra gives 0, which is not a resource getStringArray can
			    	// resolve.
			    	final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
			    	final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	final int typesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			        final String playlistFilename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
			        // A null filename passes the empty-string test, so shouldSave can be true.
			        // savePlaylist then rejects the null name with ERROR_SAVING.
			        final boolean shouldSave = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			    	
			    	// A CANCEL handled before this intent came up skips the expansion entirely.
			    	if(cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, template.id);
			    		return;
			    	}
			    	else {
			    		Resources r = this.getResources();
				        if(r != null) {
			    			// Stored in the field before expand() so that CANCEL can reach it
			    			// while it runs.
			    			expander = new Playlist.PlaylistExpander(template.id, template.title);
			    			if(expander != null) {
			    				// Retrieve string arrays from resources
			    				String[] filesStrArr = r.getStringArray(filesResId);
			    				String[] titlesStrArr = r.getStringArray(titlesResId);
			    				String[] descriptionsStrArr = r.getStringArray(descriptionsResId);
			    				String[] typesStrArr = r.getStringArray(typesResId);
			    				
			    				// Expand function uses data from main config,
			    				// Retrieve this data from the current playlist
			    				Playlist.PlaylistExpander playlistExpander = expander;
			    				// The expander takes the template's metadata along with the resource
			    				// arrays, so it must be set before expand().
			    				playlistExpander.description = template.description;
			    				playlistExpander.author = template.author;
			    				playlistExpander.imageUrl = template.imageUrl;
			    				playlistExpander.link = template.link;

			    				// Generate expanded files, titles, descriptions and types arrays,
			    				// then build playlist object
			    				playlist = playlistExpander.expand(filesStrArr, titlesStrArr, descriptionsStrArr, typesStrArr).build();
			    			}
			    		}
			    	}
			    		
			    	// A cancellation during expand() overrides the built playlist, which is then
			    	// dropped.
			    	if(expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, templateId);
			    		return;
			    	}
		
			    	if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(template);

			    		if(playlist != null) {
			    			// Expand succeeded, notify client
			                Intent i = new Intent();
			                i.setAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                // The current playlist is replaced only after a successful expansion,
			                // so a later SAVE writes the expanded playlist, not the template.
			                Audio543598_PlaylistManager.currentPlaylist = playlist;
			                i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                broadcaster.sendBroadcast(i);
			    		}
			    		
			            // Runs after the EXPANDED broadcast, moving the status on to SAVING and
			            // then SAVED or ERROR_SAVING.
			            if(shouldSave)
			            	savePlaylist(playlist, playlistFilename);
			    	}
			    	else {
			    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, templateId);
			    	}
		    	}
		    	else {
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    	}
		    }
		    else if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.SAVE".equals(action)) {
		    	this.setStatus(PlaylistStatus.SAVING);
		        final String playlistFilename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
			    // Saves whatever the static field holds; if it is null, the status is
			    // ERROR_SAVING.
			    savePlaylist(Audio543598_PlaylistManager.currentPlaylist, playlistFilename);
		    }
		    else if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.LOAD", null, context, Audio543598_PlaylistManager.class);
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFilename);
		// A zero age limit disables the staleness check in loadPlaylist, so any saved file loads.
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancelling takes effect at
		// once instead of waiting behind running work. The cancelled flag stays set for the rest
		// of this instance's life.
		if(intent != null && "com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Special: kill this service
			cancelled = true;
			if(this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
