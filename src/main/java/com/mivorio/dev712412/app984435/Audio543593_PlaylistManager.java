/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with local broadcasts. Each job records its progress through
 * setStatus, which keeps the status in a field and in private shared preferences, so the static
 * readStatus-based checks can query it from other components. A loaded or expanded playlist goes
 * into the static currentPlaylist, which expand and save then read, so those two actions depend on
 * an earlier load or a setCurrentPlaylist call. Cancel intents are caught in onStartCommand, which
 * runs on the main thread, so they can flag a loader or expander that the worker thread is still
 * using.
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

public class Audio543593_PlaylistManager extends IntentService
{
	private static final String PREFIX="com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.";
	private static final String EXTRA_PREFIX="com.mivorio.dev712412.app984435.PlaylistManager.extra.";

	private static final String ACTION_CANCEL=PREFIX+"action.CANCEL";
	private static final String ACTION_EXPAND=PREFIX+"action.EXPAND";
	private static final String ACTION_LOAD=PREFIX+"action.LOAD";
	private static final String ACTION_SAVE=PREFIX+"action.SAVE";
	
	private static final String BROADCAST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";
	
	private static final String SP_NAME="com.mivorio.dev712412.app984435.Audio543593.PlaylistManager";
	private static final String SP_STATUS="STATUS";
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/**
	 * Spelled out in full, but equal to EXTRA_PREFIX+"STATUS".
	 */
	private static final String EXTRA_STATUS="com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	/**
	 * Nothing in this class resets the flag, so once a cancel arrives, every later load or expand
	 * handled by the same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and outlives any single one.
	 */
	static private Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio543593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted; the one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp=context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		
		if(sp!=null)
		{
			if(sp.contains(SP_STATUS))
			{
				// Enum valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status=PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix(){
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	public Audio543593_PlaylistManager() {
		super("Audio543593_PlaylistManager");
		this.status=PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null unless the load completes and passes the age check. When the loader reports
	 * cancelled or failed without throwing, no status is set here, so it stays as the caller left
	 * it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist=null;

		loader=new Playlist.PlaylistLoader();
		
		if(loader!=null)
		{
			try
			{
				// Taken before loading, so a slow load cannot push the file's age past the limit.
				long timestamp=System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs=timestamp-loader.timestamp;
					
					// Example: maxAge 86,400,000 and age 90,000,000 gives STALE and a null result.
					// A negative age, where the loader's timestamp is later than now, also counts
					// as stale, but only while a positive limit is set.
					if(maxAgeMillisecs>0L && (ageMillisecs<0L || ageMillisecs>maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller sends its LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in the shared
	 * ERROR_SAVING tail. Success returns early so that tail is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader=new Playlist.PlaylistLoader(playlist);

			if(loader==null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made just after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		writePref(SP_STATUS, status);
	}


	private void broadcastSaved(String filename)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writePref(String name, PlaylistStatus value)
	{
		SharedPreferences sp=getSharedPreferences(SP_NAME, MODE_PRIVATE);
		
		if(sp!=null)
		{
			SharedPreferences.Editor spe=sp.edit();
			
			if(spe!=null)
			{
				spe.putString(name, value.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure or cancellation occurred.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename!=null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId!=null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written, even by a service
	 * instance that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}	
	
	@Override	
	public void onCreate()
	{
		super.onCreate();
		// Created here because every broadcast helper needs it, and onCreate runs before any
		// intent is delivered.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader's state is left untouched. Otherwise a running or
		// pending loader is marked cancelled.
		if(status!=PlaylistStatus.SAVING)
		{
			if(loader!=null && (loader.isRunning() || loader.isPending()))
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander!=null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			String action=intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 is one day in milliseconds, used only when the intent has no
				// max-age extra.
				final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
				
				if(filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);

					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// instead of NOT_LOADED. A cancelled expander left over from an earlier expand
					// also makes this load count as cancelled.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist==null)
					{
						// The status extra tells why loading stopped, for example STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the loader failed without throwing.
						Intent broadcast=new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						if(playlist!=null)
						{
							Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast goes out, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist=playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);				
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a later reassignment of the static field does not
				// change the playlist this job works on.
				final Playlist playlist=currentPlaylist;
				
				if(playlist!=null)
				{
					final String playlistId=playlist.id;
					
					// Each id must name a string-array resource, because getStringArray is called
					// on all four. The 0 default is not a valid resource id.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A missing (null) filename passes
					// this test, and savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding=
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded=null;

					// The shared flag is only checked here, before expanding. After expanding,
					// only the expander's own cancelled state is checked.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources=getResources();

						if(resources!=null)
						{
							expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if(expander!=null)
							{
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descriptionsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);

								// copy the playlist-wide settings before adding the tracks
								Playlist.PlaylistExpander playlistExpander=expander;
								playlistExpander.author=playlist.author;
								playlistExpander.description=playlist.description;
								playlistExpander.link=playlist.link;
								playlistExpander.imageUrl=playlist.imageUrl;

								expanded=playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if(expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						if(expanded!=null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							if(expanded!=null)
							{
								Intent broadcast=new Intent();
								broadcast.setAction(BROADCAST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the current one before the
								// broadcast and before any save, so later SAVE intents write the
								// expanded version.
								currentPlaylist=expanded;
								
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if(saveAfterExpanding)
							{
								// The status moves from EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING, and a separate saved or error broadcast follows
								// the expanded one.
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, and it reports ERROR_SAVING if no playlist has
				// been loaded or set yet.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist=currentPlaylist;
				
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker thread may still be inside onHandleIntent,
		// so the flag, loader and expander are changed directly. The intent is still passed to
		// super, and onHandleIntent ignores the cancel action.
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			
			if(loader!=null)
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander!=null)
			{
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
