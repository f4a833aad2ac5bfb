/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by each intent's action, and reports each outcome through local broadcasts. A load reads a saved
 * file and, if it is fresh enough, makes it the shared current playlist. An expand builds full
 * tracks from string-array resources on top of that playlist's metadata, replaces it, and can then
 * save it. A save writes the current playlist to a file. Every step records its status in a
 * volatile field and in shared preferences, so static helpers can report progress to other
 * components. Cancel intents are handled on the main thread, which flags the running loader or
 * expander, and the worker checks those flags after its work returns.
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

public class Audio543621_PlaylistManager extends IntentService {

	public static final String BCAST_LOAD_SUCCESS = Audio543621_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_LOAD_ERROR = Audio543621_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BCAST_EXPAND_SUCCESS = Audio543621_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_SAVE_SUCCESS = Audio543621_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = Audio543621_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	public static final String ACTION_LOAD = Audio543621_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = Audio543621_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = Audio543621_PlaylistManager.getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = Audio543621_PlaylistManager.getPrefix() + "action.CANCEL";
	
	/**
	 * Extra names use a fixed literal prefix, while the actions, broadcasts and preferences file
	 * use getPrefix(); receivers must use these constants, not rebuild the strings.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Despite the variable names used for it later, the value is a duration in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PREFS_FILE_NAME = Audio543621_PlaylistManager.getPrefix();

	  static public String getPrefix()
	  {
		return "com.mivorio.dev712412.app984435.Audio543621.PlaylistManager.";
	  }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so one playlist is shared across service instances and with callers of the static
	 * accessors; load and expand replace it, and expand and save read it.
	 */
	static private Playlist currentPlaylist;

	public Audio543621_PlaylistManager() {
		super("Audio543621_PlaylistManager");
	}

	// Builds an intent that loads the saved playlist regardless of its age.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543621_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, because loadPlaylist only treats a file as stale when the
		// limit is greater than zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio543621_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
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
		// While saving, the loader field holds the loader doing the save, so it is left alone
		// rather than marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// Defaults to one day.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeSecs);		

					// Cancellation is checked before the null result, so a cancelled load sends
					// the generic error broadcast with CANCELLED_LOADING instead of the load-error
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist == null)
					{
						final Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction(BCAST_LOAD_ERROR);
						loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
						loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadErrorIntent);
					}
					else
					{
						// We have a valid loaded playlist.
						if (playlist != null)
						{
							Intent loadSuccessIntent = new Intent();
							loadSuccessIntent.setAction(BCAST_LOAD_SUCCESS);
							loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadSuccessIntent.putExtra(EXTRA_FILENAME, filename);
							loadSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadSuccessIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistMeta = getCurrentPlaylist();
				if (playlistMeta != null)
				{
					Playlist playlist = null;
					String playlistId = playlistMeta.id;
					// A missing id extra gives 0, which Resources.getStringArray rejects, so
					// callers must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename also passes this test, so save can be true with no filename;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistMeta.id);
						return;
					}
					else if (playlistMeta != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlistMeta.id, playlistMeta.title);
							if (expander != null)
							{
								final String[] items = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.author = playlistMeta.author;
								currentExpander.imageUrl = playlistMeta.imageUrl;
								currentExpander.description = playlistMeta.description;
								currentExpander.link = playlistMeta.link;
								// The four arrays are passed in matching order, and the built
								// playlist keeps the metadata copied from the current playlist.
								playlist = currentExpander.expand(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand while expand runs, so
					// the check comes after build.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
				    	AudioService.onPlaylistExpanded(playlistMeta);
						if (playlist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BCAST_EXPAND_SUCCESS);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread. The queued cancel intent itself does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Setting the flag first lets an expand that has not yet built its expander stop
				// at its own cancelled check.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service once the queued intents are handled, which leads to onDestroy
				// cancelling anything still pending.
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Returns null unless the file loads without failure or cancellation and is within the age
     * limit. The status set on each path explains a null result.
     */
    private Playlist loadPlaylist(String filename, long cacheExpiryMillis)
    {

      	Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so load time does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long loadedMillis = loader.timestamp;
					final long ageMillis = now - loadedMillis;
					// Example: with a one-day limit of 86,400,000 ms and a file saved two days
					// ago, the age is 172,800,000 ms, which is over the limit, so the file is
					// STALE and null is returned. A negative age, meaning a timestamp later than
					// now, is also treated as stale.
					if (cacheExpiryMillis > 0 && (ageMillis < 0 || ageMillis > cacheExpiryMillis ) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// There is no saved copy of the playlist file.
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
     * Needs a non-null playlist and a non-empty filename; otherwise, or if writing throws, it sets
     * ERROR_SAVING and sends an error broadcast. On success it sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, which is why onDestroy checks for SAVING before
			// cancelling that loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
        }
        
		// Nothing was saved, so report the failure.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
    
    /**
     * Reads the status persisted by setStatus, so any component with a context can query it
     * without reaching the service. The stored name must match a PlaylistStatus constant for
     * valueOf to accept it.
     */
    static public PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name() );
    		rtn = PlaylistStatus.valueOf(st);
    	}
    	return rtn;
    }
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	// commit writes synchronously, so a getStatus call made after a broadcast sees the status
    	// that came with it.
    	savePreference("STATUS", status);
    }
    
	private void savePreference(String prefName, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, status.name() );
				editor.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(String filename)
	{
	    final Intent savedIntent = new Intent();
	    savedIntent.setAction(BCAST_SAVE_SUCCESS);
	    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    savedIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId)
	{
	    final Intent errorIntent = new Intent();
	    errorIntent.setAction(BCAST_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the current status field, so callers set the status before sending the error.
	    errorIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	errorIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Reports true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true for both SAVING and EXPANDING, since an expand may end by saving.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
