/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and writes a status name to shared preferences
 * that other components read through the static helpers. Cancel requests go through onStartCommand
 * on the main thread, so they set volatile flags and mark the current loader or expander cancelled
 * while the worker checks those flags after loading or expanding. A loaded or expanded playlist is
 * kept in a static field that outlives the service instance, and a plain save request writes
 * whatever that field holds.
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

public class Audio543571_PlaylistManager extends IntentService
{
  /**
   * Shared preferences file holding the last status under the key "STATUS"; readStatus reads the
   * same file from outside the service.
   */
  private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager";
  
  private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.";
  
  static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.action.LOAD";
  
  static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.action.EXPAND";
  
  static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.action.SAVE";
  
  static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.action.CANCEL";
  
  static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543571.PlaylistManager.broadcast.ERROR";
  
  static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
  
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
  
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
  
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
  
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
  
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Mirrors the last value given to setStatus; broadcastError sends its name, so each branch sets
   * the status before broadcasting an error.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Assigned on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
   * onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Static, so the playlist survives after the IntentService stops itself once its queue is empty;
   * ACTION_EXPAND and ACTION_SAVE both start from it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set only by a cancel request; the load and expand branches check it after or before their
   * work.
   */
  private volatile boolean cancelled;
  
  public Audio543571_PlaylistManager()
  {
    super("Audio543571_PlaylistManager");
  }
  
  /**
   * Sends a max age of zero, which loadPlaylist treats as accepting a saved playlist of any age;
   * without this extra onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName){
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio543571_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast helper uses it and onCreate runs before any intent
    // reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while an
    // earlier load or expand is still running; the cancel intent is still queued afterwards and
    // matches no branch in onHandleIntent.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which again cancels any loader or expander still pending or
        // running.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader created by savePlaylist is left alone while the status is SAVING, so destroying the
    // service does not mark a save as cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 milliseconds is one day, used only when the extra is absent.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of the three cancel signals turns a finished load into CANCELLED_LOADING even when
          // a playlist came back, so that playlist is dropped and currentPlaylist keeps its
          // previous value.
          if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // A null result carries the status loadPlaylist left behind: NOT_FOUND, STALE,
            // ERROR_LOADING, or still LOADING when the loader failed without throwing.
            if (playlist == null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a successful, uncancelled load replaces the shared playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist kept from an earlier load or expand; with none there is
        // no id to report, so the request ends with ERROR_EXPANDING.
        final Playlist oldPlaylist = currentPlaylist;
        String id = null;
        Playlist playlist = null;
        if (oldPlaylist != null){
          id = oldPlaylist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = id;
        
        // Each id defaults to zero, which is never a valid resource id, so getStringArray would
        // throw Resources.NotFoundException; callers must supply all four.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, so saveAfter can be true; savePlaylist
        // then rejects it and reports ERROR_SAVING.
        boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else{
          if (oldPlaylist != null){
            Resources resources = getResources();
            if (resources != null){
              // The expander starts from the old playlist's id and title, and the lines below copy
              // its description, image URL, author and link, so only the tracks come from the four
              // resource arrays.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (expander != null){
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = oldPlaylist.description;
                expander.imageUrl = oldPlaylist.imageUrl;
                expander.author = oldPlaylist.author;
                expander.link = oldPlaylist.link;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
        }
        // A cancel that arrived during expand() overrides any playlist it built.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the old playlist before currentPlaylist is replaced by the
          // expanded one.
          AudioService.onPlaylistExpanded(oldPlaylist);
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfter)
          {
            // The EXPANDED broadcast has already gone out, so a failed save here follows it with
            // an error broadcast and leaves the status at ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; with nothing loaded or expanded yet, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }
  
  /**
   * Returns the playlist only when the loader finishes without cancel or failure and the saved
   * copy is young enough; otherwise returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try {
				// The time is taken before loading, so load time does not add to the age. Example:
				// saved at 1000, now 5000, max age 3000 gives age 4000 > 3000, so STALE; a
				// timestamp later than now gives a negative age, also STALE when a max age is set.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
				  long age = now - loader.timestamp;
				  // a max age of zero or less accepts a saved playlist of any age
				  if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
				  {
				    setStatus(PlaylistStatus.STALE);
				  }
				  else
				  {
				    playlist = loader.getPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
				    // AudioService is told only about fresh playlists; stale ones are never built.
				    AudioService.onPlaylistLoaded(playlist);
				  }
				}
			} catch (FileNotFoundException e) { 
      	// This catch must stay before the IOException one, since FileNotFoundException is a
      	// subclass and would otherwise be caught as a general error.
      	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else{
      setStatus(PlaylistStatus.SAVING);
      
      // The save uses a new loader wrapping the playlist and replaces the field, so onStartCommand
      // and onDestroy see the saving loader rather than the one that loaded.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null){
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
				e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
			}
      }
    }
  }
  
  private void broadcastSaved(String filename){
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastError(String filename, String playlistId){
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the name of the latest status, so callers must call setStatus first.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }		
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);    
  }
    
  private void setStatus(PlaylistStatus status)
  {
    // The field is updated first and then persisted; commit() writes synchronously, so a reader
    // sees the new value once setStatus returns.
    this.status = status;
    putStatus("STATUS", status);
  }
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString(key, status.name());
            editor.commit();
        }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper activity)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper activity)
  {
  	return readStatus(activity) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These helpers read the persisted status rather than the field, so they work without a running
   * service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper activity)
  {
    PlaylistStatus status = readStatus(activity);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper activity)
  {
    PlaylistStatus status = readStatus(activity);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Replaces the playlist that the next ACTION_EXPAND or ACTION_SAVE will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
  	currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
  	return currentPlaylist;
  }
  
  public static String getPrefix()
  {
    return PREFIX;
  }
}
