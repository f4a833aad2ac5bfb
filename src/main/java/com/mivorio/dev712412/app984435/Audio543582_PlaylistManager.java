/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, keeping the result in a static field shared across the package and reporting each
 * outcome by local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static query helpers can check progress from any component without a
 * reference to the service. Loading reads a file through a PlaylistLoader and can reject it by
 * age. Expanding rebuilds the current playlist from four string-array resources and can then save
 * it. Cancellation arrives through onStartCommand on the main thread, which flags and cancels the
 * running loader or expander, and onHandleIntent checks those flags after each long step.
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

public class Audio543582_PlaylistManager extends IntentService
{
  public static String getPrefsKeyPrefix()
  {
    return "com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.";
  }
  /**
   * Shared by every instance in the process: replaced after a successful load or expand, and read
   * as the input to expand and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, so it is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy cancel the expander and loader from the main
   * thread while the worker is using them; the loader field is also reused for saving.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Mirrored to shared preferences by setStatus; the field feeds this instance's broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio543582_PlaylistManager()
  {
    super("Audio543582_PlaylistManager");
  }

  /**
   * Sends the current status name so receivers can tell which step failed; filename and playlist
   * id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A maximum age of 0 turns off the age check, since loadPlaylist applies it only when positive;
   * an intent without this extra gets a default of one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.LOAD", null, context, Audio543582_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These queries read the persisted status, not the instance field, so they report the last
   * status written even when no service instance is running.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or the loader reports cancellation
   * or failure; in that last case the status is left as the caller's LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    try
    {
      // The time is taken before loading, so age is measured from the start of the load.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((!(this.loader.isCancelled())) && (!(this.loader.hasFailed())))
      {
        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds
        // the limit and the result is STALE; a timestamp after now gives a negative age and is
        // also STALE.
        long age = now - this.loader.timestamp;
        // a positive maximum age rejects files that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent publishes the playlist as current.
        AudioService.onPlaylistLoaded(playlist);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException must be caught before IOException, which it extends, so that a
      // missing file reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored string is not a constant name. Mode 0 is MODE_PRIVATE, with the same file name as
   * putStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus current = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager", 0);
    if (prefs != null)
    {
      boolean hasStatus = prefs.contains("STATUS");
      if (hasStatus)
        current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return current;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String playlistFile = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if ((playlistFile != null) && (!("".equals(playlistFile))))
        {
          Playlist playlistModel = loadPlaylist(playlistFile, maxAge);
          // Cancellation is checked after the load returns and wins over its result, so a playlist
          // that finished just as the cancel arrived is dropped.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFile, null);
            return;
          }
          if (playlistModel != null)
          {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast so that receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlistModel;
            playlistLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFile);
            playlistLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistModel.id);
            this.localBroadcastManager.sendBroadcast(playlistLoadedIntent);
            return;
          }
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
          // without throwing.
          playlistNotLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
          playlistNotLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", playlistFile);
          this.localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFile, null);
        return;
      }
      if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.EXPAND".equals(action))
      {
        // Expansion works on whatever playlist is current, so a load or setCurrentPlaylist must
        // come first.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = originalPlaylist.id;
        Playlist expandedPlaylist = null;
        // All four ids must name string-array resources: getStringArray throws
        // Resources.NotFoundException for an id such as the default 0.
        int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off; a missing filename passes this test, but
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!("".equals(saveFilename))) && (intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (originalPlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The expander is seeded with the original playlist's id, title and metadata before
            // the resource arrays are added.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            this.expander = expander;
            if (this.expander != null)
            {
              this.expander.description = originalPlaylist.description;
              this.expander.author = originalPlaylist.author;
              this.expander.imageUrl = originalPlaylist.imageUrl;
              this.expander.link = originalPlaylist.link;
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // onStartCommand can cancel the expander from the main thread while expand or build is
        // running.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // AudioService receives the original playlist, and currentPlaylist is replaced by the
          // expanded one before the broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(originalPlaylist);
          if (expandedPlaylist != null)
          {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcastManager.sendBroadcast(playlistExpandedIntent);
          }
          if (saveAfterExpanding)
          {
            // Saving runs on the same worker call and moves the status through SAVING to SAVED or
            // ERROR_SAVING.
            savePlaylist(expandedPlaylist, saveFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      else
      {
        if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // A null current playlist or a missing filename ends in ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME"));
          return;
        }
        // CANCEL does its work in onStartCommand; when the queued intent reaches this point,
        // nothing is left to do.
        if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.CANCEL".equals(action))
          return;
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here so that it exists before any intent is handled.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while saving, so a save that is under way is left to finish; the
    // expander is cancelled whenever it is running or pending.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches a worker that
    // is still busy with an earlier request; stopSelf then leads to onDestroy.
    if ((intent != null) && ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued like any other.
    return super.onStartCommand(intent, flags, startId);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Wraps the playlist in a new loader for writing; invalid arguments or an IOException both end
   * in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
          return;
      try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
}
