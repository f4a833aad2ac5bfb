/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a status both in
 * a volatile field and in shared preferences under the key "STATUS", so the static helpers can
 * query it from any component. The current playlist lives in a static field: a load or expand
 * replaces it, and expand and save read it. Cancel requests are handled in onStartCommand on the
 * main thread, so they can flag work that is already running on the worker.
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

public class Audio543567_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled by onHandleIntent. ACTION_CANCEL does its work in onStartCommand
	 * before it is queued.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys do not start with getPrefix(), because they lack the "Audio543567." segment that
	 * the action and broadcast names have.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	static final String EXTRA_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager";

	/**
	 * Static, so it outlives each service instance. It is set from outside by setCurrentPlaylist
	 * and replaced here after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this instance. Once it is set, later load and
	 * expand requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio543567_PlaylistManager()
	{
		super("Audio543567_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String pFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, or when the playlist is stale, missing
	 * or unreadable. Every case except cancel or failure also records a matching status.
	 */
	private Playlist loadPlaylist(String pFileName, long pMaxAge)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Captured before the load, so the time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				// First try loading existing playlist
				loader.load(this, pFileName);

				// Don't go any further if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed())
				{
					return null;
				}

				// Example: with pMaxAge of 86,400,000 (one day) and a timestamp 90,000,000 ms old,
				// the age is over the limit and the result is STALE. A negative age, meaning the
				// timestamp is in the future, is also treated as stale whenever a limit is set.
				long playlistAge = now - loader.timestamp;
	
				// Update status to indicate the age of the loaded playlist
				if (pMaxAge > 0 && (playlistAge < 0 || (playlistAge > pMaxAge)))
				{
					// Existing playlist is too old
					setStatus(PlaylistStatus.STALE);
	
					// Leave the existing playlist on disk but return null
					return null;
				}
				else
				{
					// Create the playlist from the loader
					newPlaylist = loader.getPlaylist(this);
	
					// Playlist is fresh if it is current or didn't have a max age
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService receives the playlist before onHandleIntent stores it as
					// current and broadcasts.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name; saveStatus always stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ names.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pPlaylist)
	{
		currentPlaylist = pPlaylist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader that replaces the field, so onDestroy sees the saving
	 * loader.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFileName)
	{
		if (pPlaylist == null || pFileName == null || "".equals(pFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pPlaylist);


		if (loader != null)
		{
			try
			{
				loader.save(this, pFileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(pFileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFileName, null);
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted status in step. The persisted copy is what the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus pStatus)
	{
		status = pStatus;
		saveStatus("STATUS", pStatus);
	}

	private void broadcastPlaylistSaved(String pFileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, pFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String pStatusKey, PlaylistStatus pStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pStatusKey, pStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes with every error, so receivers can tell which step failed. The file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String pFileName, String pID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (pFileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, pFileName);
		}
		if (pID != null)
		{
			broadcastIntent.putExtra(EXTRA_ID, pID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance. The stored value stays after the service stops.
	 */
	static boolean isExpanding(ContextWrapper pContext)
	{
		return (readStatus(pContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper pContext)
	{
		PlaylistStatus status = readStatus(pContext);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper pContext)
	{
		PlaylistStatus status = readStatus(pContext);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, which runs before any onHandleIntent call that broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading or expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		if (pIntent == null)
		{
			return;
		}
		Playlist loadedPlaylist = null;
		String fileName;

		final String action = pIntent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			fileName = pIntent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l); // default maxAge = 1 day
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				loadedPlaylist = loadPlaylist(fileName, maxAge);
	
				// If intent was cancelled during loading or expanding then send error broadcast
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
	
				// Report back to the UI whether loading was successful
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The expected playlist wasn't loaded so report back to UI
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a current playlist, set by an earlier load or by setCurrentPlaylist.
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null)
			{
				String playlistId = playlist.id;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String multiFileName;
	
				// Each id defaults to 0. getStringArray throws Resources.NotFoundException for an
				// id that is not a string array resource.
				filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				multiFileName = pIntent.getStringExtra(EXTRA_FILENAME);
				// Example: a null file name passes the empty check, and if the flag is true
				// savePlaylist then rejects it with ERROR_SAVING. An empty name disables saving.
				boolean saveAfterExpanding = !"".equals(multiFileName) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
	
				if (cancelled)
				{
					// Expanding was cancelled so ignore this intent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the id and title here and the remaining metadata
						// below, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four resource arrays are passed to the expander together in this
							// order.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If intent was cancelled during loading or expanding then send error broadcast
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Report back to the UI whether expanding was successful
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is passed the playlist read at the start of this branch. The
					// current playlist is replaced by the expanded one just after.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving reuses EXTRA_FILENAME as the target file and sets its own
					// SAVING/SAVED or ERROR_SAVING status.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, multiFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			// Status is set to SAVING before savePlaylist validates its arguments, so a rejected
			// request moves SAVING to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), pIntent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		// All cancel work was already done in onStartCommand, so the queued cancel intent needs
		// nothing more.
		if (ACTION_CANCEL.equals(action))
		{
			return;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel can therefore
	 * reach the loader or expander while onHandleIntent is busy with them, and stopSelf() then
	 * stops the service. The super call still queues the intent, which onHandleIntent ignores for
	 * cancels.
	 */
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		if (pIntent != null)
		{
			final String action = pIntent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Running in main thread so don't need to synchronise
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

}
