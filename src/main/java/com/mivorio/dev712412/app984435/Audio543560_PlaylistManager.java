/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It stores each
 * status change in shared preferences and reports results as local broadcasts. Actions are told
 * apart by the suffix after ACTION: LOAD, EXPAND, SAVE and CANCEL. The static currentPlaylist
 * links the actions: LOAD and EXPAND replace it, EXPAND starts from it, and SAVE writes it out, so
 * EXPAND and SAVE need a playlist already set by LOAD or setCurrentPlaylist. CANCEL is handled on
 * the main thread in onStartCommand, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio543560_PlaylistManager extends IntentService {
	/**
	 * Prefixes only: broadcast and action names are built by appending a suffix, for example
	 * ACTION + "LOAD".
	 */
	protected static final String BROADCAST = "com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.";	
	protected static final String ACTION = "com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.action.";	
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also copies it to preferences for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and readable through getCurrentPlaylist by
	 * other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL in onStartCommand and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio543560_PlaylistManager() {
		super("Audio543560_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylistFile. An intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION + "LOAD", null, context, Audio543560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, has failed, or finds the file stale, missing or
	 * unreadable. The status is left at LOADING for cancelled or failed loads and set to STALE,
	 * NOT_FOUND or ERROR_LOADING otherwise.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestampFile = loader.timestamp; 
					long age = timestamp - timestampFile;
					// && binds tighter than ||, so maxAge <= 0 accepts any age. For example, with
					// the one-day default, a file written 2 hours ago gives an age of 7200000 and
					// counts as FRESH. A file timestamp in the future gives a negative age and
					// counts as STALE.
					if (maxAgeMillis <= 0L || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN if nothing has been stored yet. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
	 * also falls through to that same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means that a later CANCEL or onDestroy acts on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes the preferences synchronously, so the stored status matches the field once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}		
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra reads the current field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so teardown does not flag a save in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//  Load the playlist file into memory.
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Checked after the load, so a CANCEL that arrived during loading discards even a
				// good result. In that case currentPlaylist is left unchanged.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);		
				}
				
				return;
			}
			else if ((ACTION + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					Resources resources;
					playlist = null;
					
					// A missing ID extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);		        	          	
					final int descriptionsResId  = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);		        	          	
					final int trackTypesResId  = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);		        	          	
					final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it, giving
					// ERROR_SAVING after a successful expand.
					final boolean writePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the old playlist's id, title, link,
								// image, author and description.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.link = oldPlaylist.link;
									expander.imageUrl = oldPlaylist.imageUrl;
									expander.author = oldPlaylist.author;
									expander.description = oldPlaylist.description;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist, before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so the status moves EXPANDED → SAVING
						// → SAVED or ERROR_SAVING.
						if (writePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			else if ((ACTION + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever the last LOAD, EXPAND or setCurrentPlaylist left; null leads to
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((ACTION + "CANCEL").equals(action)) {				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION + "CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
