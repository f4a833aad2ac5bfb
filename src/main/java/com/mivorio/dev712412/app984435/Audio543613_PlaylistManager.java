/*
 * An IntentService that loads a playlist file, expands the current in-memory playlist from four
 * string-array resources, or saves that playlist to a file, on its worker thread, and reports each
 * outcome through local broadcasts. The static currentPlaylist is shared with callers: a
 * successful load or expansion replaces it, and a save writes it out. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static is* helpers can
 * check progress from any ContextWrapper without a service instance. A cancel request is handled
 * in onStartCommand on arrival, not in the queue; it sets a flag and cancels the active loader or
 * expander.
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

// Handles loading, saving and expanding playlists
public class Audio543613_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds one entry: the last status, stored under PREFS_KEY_STATUS as the
	 * enum constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.CANCEL";
	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without "Audio543613.", so getPrefix matches the action and
	 * broadcast names but not these.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, this stays true for the rest of this instance's life, so it also cancels later
	 * loads and expansions.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager = null;

	// Constructor
	public Audio543613_PlaylistManager()
	{
		super("Audio543613_PlaylistManager");
	}

	// Creates an Intent that loads a specified playlist without a maximum age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543613_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to 24 hours (86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		return intent;
	}

	// Loads a playlist, treating it as stale if it is older than maxAge (0 for no limit)
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		// Kept in a field so onStartCommand and onDestroy can set its state to CANCELLED while
		// load runs.
		this.loader = new Playlist.PlaylistLoader(); // Create loader object
		if (this.loader != null) // Don't load if no loader
		{
			try
			{
				// Age is measured from the start of loading, so a slow read doesn't add its own
				// time to the playlist's age.
				long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long localPlaylistSaveDate = this.loader.timestamp;
					long localPlaylistAge = startTime - localPlaylistSaveDate;
					// With maxAge 86,400,000, a file saved 90,000,000 ms before the start is STALE
					// and the method returns null. A negative age, meaning a save time later than
					// now, is also STALE. A maxAge of 0 skips the check.
					if (maxAge > 0 && (localPlaylistAge < 0 || localPlaylistAge > maxAge))
					{
						// Playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onPostLoadPlaylist makes it the
						// current playlist.
						AudioService.onPlaylistLoaded(loadedPlaylist); // Set playlist in service
					}
				}
			}
			catch (FileNotFoundException x)
			{
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it. A missing file is not logged.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// The result is null when the playlist is stale, missing, unreadable, cancelled or failed.
		// After a cancel or a failure, the status is left at LOADING.
		return loadedPlaylist;
	}

	// Returns the prefix of this service's action names
	public static String getPrefix()
	{
		return "com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.";
	}

	// Sets the current playlist
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	// Saves playlist to a local file
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, fails before any file access. broadcastError
		// then leaves out the filename extra if it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			// On the expand-then-save path, this is where SAVING is first set. onDestroy checks
			// this status so it won't cancel the write.
			this.setStatus(PlaylistStatus.SAVING);
			// This constructor wraps an existing playlist for writing. It is stored in the shared
			// field, replacing any earlier loader.
			this.loader = new Playlist.PlaylistLoader(playlist); // Create loader object
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	// Sets the status field and saves the status permanently
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is set first so broadcastError, which reads this.status, reports the new
		// value.
		saveStatus(PREFS_KEY_STATUS, status);
	}

	// Broadcasts that a playlist has been saved
	private void broadcastPlaylistSaved(String filename)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		// localBroadcastManager is only assigned in onCreate, so every broadcast helper relies on
		// onCreate having run.
		this.localBroadcastManager.sendBroadcast(bcIntent);
	}

	// Reads a permanent status field
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name. saveStatus writes name(), so the two stay consistent.
				s = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	// Saves a status field permanently
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from elsewhere sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	// Broadcasts that an error has occurred
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure occurred, for example ERROR_SAVING,
		// CANCELLED_LOADING or ERROR_EXPANDING.
		bcIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(bcIntent);
	}

	// Returns the current (expanded) playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Checks the saved status for an expansion in progress
	static boolean isExpanding(ContextWrapper context)
	{
		// This reads the persisted value, which stays after the service stops, so it reports the
		// last status written.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Checks the saved status for a load or expansion in progress
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Checks the saved status for a save or expansion in progress
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is left running so the file write can finish. A running expansion is cancelled in
		// either case.
		if (this.status != PlaylistStatus.SAVING) // Don't stop a playlist save in progress
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// An IntentService can receive a null intent, so nothing is done in that case.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default only applies when the extra is absent. createLoadIntent
				// always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to 24 hours
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					// Cancellation is checked after loading returns, so a playlist loaded during a
					// cancel is discarded.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Check for loading cancelled (even if loaded anyway!)
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						this.onPostLoadPlaylist(loadedPlaylist, filename);
					}
					else
					{
						// No playlist was loaded; report the status
						Intent bcIntent = new Intent();
						// Sent for STALE, NOT_FOUND and ERROR_LOADING, or for LOADING when the
						// loader failed without an exception.
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, this.status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(bcIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever a prior load or setCurrentPlaylist left here.
				final Playlist originalPlaylist = Audio543613_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;

				// Each resource id defaults to 0 when absent. Callers are expected to supply all
				// four arrays, which expand receives in the same order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still reaches savePlaylist,
				// which reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (originalPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				playlistId = originalPlaylist.id;

				// A cancel that arrived before this intent ran stops the expansion before any
				// resources are read.
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (this.expander != null)
						{
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpander = this.expander;
							// Metadata is copied from the original before expand runs, so the
							// built playlist keeps the original's link, author, description and
							// image.
							playlistExpander.link = originalPlaylist.link;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}

				// Check for expanding cancelled
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// Post expand processing
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the original playlist, before it is replaced as
					// current below.
					AudioService.onPlaylistExpanded(originalPlaylist);

					// Set up current playlist and broadcast change
					if (expandedPlaylist != null)
					{
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is replaced before the broadcast so receivers that call
						// getCurrentPlaylist see the expanded version.
						Audio543613_PlaylistManager.currentPlaylist = expandedPlaylist;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.localBroadcastManager.sendBroadcast(bcIntent);
					}

					// Save version of the expanded playlist, if requested to
					if (saveAfterExpanding)
						this.savePlaylist(expandedPlaylist, filename);
				}
				else // expandedPlaylist == null but originalPlaylist != null
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current at this moment. If there is none,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio543613_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Called only on a successful loadPlaylist in onHandleIntent
	private void onPostLoadPlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent bcIntent = new Intent();
			bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This is set before sending, for the same reason as in the expand branch.
			Audio543613_PlaylistManager.currentPlaylist = playlist;
			bcIntent.putExtra(EXTRA_FILENAME, filename);
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(bcIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This runs on the main thread as soon as the intent arrives, not behind queued
				// work, so a running load or expansion sees the flag and cancelled state.
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any running loader or expander again.
				// The cancel intent is still passed to super, and onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
