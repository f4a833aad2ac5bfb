/*
 * Runs playlist work on an Android IntentService worker thread: each queued intent asks it to load
 * a playlist from a file, to expand the current playlist from string-array resources, or to save
 * the current playlist to a file. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name. Every status change is also written to private shared
 * preferences, so readStatus and the is... helpers can report progress from any context. The
 * static currentPlaylist is shared with callers: expand and save read it, so a playlist must be
 * loaded or set first, and successful load or expand broadcasts replace it. A cancel intent is
 * acted on in onStartCommand by flagging the service and cancelling the live loader or expander.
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

public class Audio543566_PlaylistManager extends IntentService
{
	static final String PACKAGE_PREFIX = "com.mivorio.dev712412.app984435.Audio543566.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543566.PlaylistManager";
	// Custom broadcast intents by this service
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED",
								ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED",
								ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
								ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED",
								ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	// Extra parameters of requests and broadcasts
	static final String EXTRA_FILENAME = (EXTRA_PREFIX + "extra.FILENAME"),
					EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"),
					EXTRA_STATUS = (EXTRA_PREFIX + "extra.STATUS"),
					EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "extra.PLAYLIST_ID"),
					EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "extra.FILES_RES_ID"),
					EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "extra.TITLES_RES_ID"),
					EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"),
					EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"),
					EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING");
	// Actions recognized by this service
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD",
								ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE",
								ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND",
								ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	// Preference key under which the current status is stored
	private static final String SETTING_STATUS = "STATUS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save, so cancellation and onDestroy can reach work
	 * that is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last persisted status; broadcastError and broadcastPlaylistNotLoaded copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio543566_PlaylistManager()
	{
		super("Audio543566_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are constant names written
	 * by putStatus, which valueOf turns back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SETTING_STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Creates an intent that loads the playlist from the given file; a max age of 0 means
	// the playlist is never considered stale.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio543566_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 matters: without this extra, onHandleIntent falls back to 24 * 60 * 60 * 1000
		// = 86,400,000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Set before the file is read, so isLoadingOrExpanding reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// A missing (null) or empty name fails before any loader is created and is reported as
			// ERROR_LOADING.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Loading runs synchronously, so a cancel that arrived meanwhile is checked only now;
			// it replaces whatever status loadPlaylist set and suppresses the result broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null result carries the status loadPlaylist left behind, such as STALE or
			// NOT_FOUND, to receivers.
			if (playlist == null)
				broadcastPlaylistNotLoaded(filename);
			else
				broadcastPlaylistLoaded(playlist, filename);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so later error broadcasts can still name the playlist being expanded.
			final String unexpandedPlaylistId = unexpandedPlaylist.id;

			// Each array id must be supplied; the default 0 is not a valid resource, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, but savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean save = !"".equals(saveAfterExpandingFileName)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist == null)
			{
				expandedPlaylist = null;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field before expanding, so a cancel intent on the main thread
					// can call expander.cancel() while expand runs.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist takes its id, title and these fields from the
						// unexpanded one; its tracks come from the four resource arrays.
						expander.description = unexpandedPlaylist.description;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						expander.author = unexpandedPlaylist.author;
						expander.link = unexpandedPlaylist.link;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked first, so a cancelled expansion is reported as cancelled
			// even if build returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told with the unexpanded playlist, then the broadcast makes the
				// expanded one current, and only then is it saved.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save)
					savePlaylist(expandedPlaylist, saveAfterExpandingFileName);
				// else doesn't need to be saved
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds; a null playlist or a missing or empty name
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlistToSave = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with earlier work.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the save loader, which is left to finish; a load
		// loader still running or pending is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough. With a max age of 86,400,000 ms, a timestamp 2 hours old gives 7,200,000 and counts
	 * as FRESH; one 25 hours old gives 90,000,000 and counts as STALE, returning null. A negative
	 * age counts as STALE unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long lastModified;
				

				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				lastModified = now - loader.timestamp;
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					if (maxAgeMillisecs <= 0 || (lastModified >= 0 && lastModified <= maxAgeMillisecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}
	
	/**
	 * Success broadcasts and returns early; invalid arguments and IOException both fall through to
	 * the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save loader, and the SAVING
			// status keeps it from being cancelled there.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Field and preferences are updated together, so the broadcast helpers and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SETTING_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting currentPlaylist here is what publishes a successful load to
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why, e.g. ERROR_LOADING or CANCELLED_EXPANDING; file
		// name and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
