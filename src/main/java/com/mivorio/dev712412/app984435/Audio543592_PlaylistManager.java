/*
 * Runs playlist load, expand and save requests as queued intents on an IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a saved playlist and checks its age, EXPAND builds a full playlist from the static current
 * playlist plus four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * helpers such as readStatus can query progress from other components. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, which flags the running loader and expander so
 * the worker sees it between steps. The static currentPlaylist is replaced whenever a load or
 * expand succeeds, and EXPAND and SAVE both work from it.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio543592_PlaylistManager extends IntentService
{

	/**
	 * Serves both loading and saving, since savePlaylist replaces it with a loader wrapping the
	 * playlist to write. It is volatile because the worker thread assigns it while onStartCommand
	 * and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value stored under "STATUS" in preferences; broadcastError and
	 * broadcastPlaylistNotLoaded copy its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every service instance and by callers of the static accessors;
	 * the loaded and expanded broadcasts replace it before sending.
	 */
	private static Playlist currentPlaylist;

	public Audio543592_PlaylistManager()
	{
		super("Audio543592_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Each broadcast method sends through this manager, so it has to be set here before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads the playlist from the given file. Returns null if the file could not be
	 * read, or if maxAgeMillis is positive and the saved playlist is older than that.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{

		Playlist p = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{

				// Taken before the load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);
				// Returning here leaves the status at LOADING; onHandleIntent then reports either
				// a cancellation or a not-loaded broadcast carrying that status.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
				{
					return p;
				}
				long loadTime = now - this.playlistLoader.timestamp;
				// A maxAgeMillis of zero or less skips the age check, and a negative age (saved
				// timestamp later than now) counts as stale. Example: with a limit of 86400000 and
				// a file saved 90000000 ms ago, loadTime exceeds the limit, so the status becomes
				// STALE and null is returned.
				if (maxAgeMillis > 0 && (loadTime < 0 || loadTime > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = this.playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told of the new playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(p);

			}
			catch (final FileNotFoundException ex)
			{
				// This handler must stay ahead of the IOException one, because
				// FileNotFoundException is its subclass and would otherwise be reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return p;

	}

	/**
	 * The max age of 0L disables the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted whatever its saved timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{

		Intent loadIntent = new Intent(
			"com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.LOAD", null, context,
			Audio543592_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;

	}

	@Override
	public void onDestroy()
	{
		// The loader is not flagged while the status is SAVING, so a save in progress through the
		// same field is left alone.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService runs this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{

		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.LOAD".equals(action))
			{
				// The status is set before the filename is checked, so an empty or missing
				// filename moves straight from LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
					.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours and applies only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a playlist that did load is not
					// broadcast. Because && binds tighter than ||, each null check guards only its
					// own cancelled flag.
					if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null
						&& this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							this.broadcastPlaylistLoaded(filename, p);
						}
						else
						{
							// A null result here covers a failed, stale, missing or unreadable
							// file; the STATUS extra tells receivers which.
							this.broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				Playlist p = null;
				String playlistId = null;
				if (current != null)
				{
					playlistId = current.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply ids of string-array resources for the getStringArray calls below.
					final int filesResId = intent
						.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
						.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
						.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
					// A save needs the flag; only an empty filename is excluded here, so a null
					// filename passes and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
							"com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						final Resources r = this.getResources();
						if (r != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
							if (this.playlistExpander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								this.playlistExpander.description = current.description;
								this.playlistExpander.imageUrl = current.imageUrl;
								this.playlistExpander.author = current.author;
								this.playlistExpander.link = current.link;
								// Metadata is copied from the current playlist first, so the built
								// playlist keeps its id, title, description, image, author and
								// link.
								p = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns because onStartCommand can cancel the expander
					// while it is running.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (p != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(current);

						// The broadcast makes p the current playlist, and the save that follows is
						// handed p directly.
						this.broadcastPlaylistExpanded(p);
						if (saveAfterExpanding)
						{
							this.savePlaylist(p, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist current = getCurrentPlaylist();
				final String filename = intent
					.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
				// With nothing loaded or expanded yet, current is null and savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(current, filename);

			}
			else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
				;
			}
		}

	}

	/**
	 * Gets the status of the loading, expanding, or saving.
	 *
	 * @param context a ContextWrapper that provides access to our SharedPreferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{

		// UNKNOWN is returned until setStatus has written a STATUS key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String storedStatusName = null;

		final SharedPreferences preferences = context.getSharedPreferences(
			"com.mivorio.dev712412.app984435.Audio543592.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			storedStatusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// setStatus stores name(), so the value matches a constant; valueOf throws
			// IllegalArgumentException on any other string.
			status = PlaylistStatus.valueOf(storedStatusName);
		}

		return status;

	}

	/**
	 * Gets whether or not we're expanding the current playlist.
	 *
	 * @param context a ContextWrapper that provides access to our SharedPreferences
	 * @return boolean true if we're expanding, false if we're not
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether or not we're loading or expanding the current playlist.
	 *
	 * @param context a ContextWrapper that provides access to our SharedPreferences
	 * @return boolean true if we're loading or expanding, false if we're not
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether or not we're saving or expanding the current playlist.
	 *
	 * @param context a ContextWrapper that provides access to our SharedPreferences
	 * @return boolean true if we're saving or expanding, false if we're not
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{

		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it takes effect while
			// an earlier intent is still being handled. The intent still goes to super and reaches
			// onHandleIntent, where its branch does nothing.
			if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Returns the name prefix of this service, ending with a dot.
	 */
	public static String getPreferencesName()
	{
		// The prefix is the preferences file name used by readStatus and saveStatusPref followed
		// by a dot.
		return "com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.";
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{

		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Holding SAVING also keeps onDestroy from flagging this loader as cancelled.
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null)
			{
				try
				{
					// SAVED is set only after save returns without throwing, and it is set before
					// the broadcast.
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}

	}

	/**
	 * Callers set the status before broadcastError or broadcastPlaylistNotLoaded, since those copy
	 * the current status into their intents.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		this.saveStatusPref("STATUS", this.status);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist p)
	{
		if (p != null)
		{
			Intent i = new Intent();
			i.setAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see p.
			setCurrentPlaylist(p);
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", p.id);
			this.broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(final Playlist p)
	{
		if (p != null)
		{
			Intent i = new Intent();
			i.setAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", p.id);
			this.broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void saveStatusPref(final String name, final PlaylistStatus status)
	{
		final SharedPreferences preferences = this.getSharedPreferences(
			"com.mivorio.dev712412.app984435.Audio543592.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus called after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}

}
