/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getStatus helpers without binding to the service. The loaded or expanded playlist is
 * kept in a static field shared with callers, and expansion works on whatever that field holds, so
 * a load or setCurrentPlaylist must come first. Cancel intents are handled on the main thread in
 * onStartCommand and reach the running work through the volatile cancelled flag and the loader and
 * expander fields.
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
 * Work is queued by IntentService, so a load, expand or save never overlaps another one in the
 * same instance.
 */
public class Audio543563_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so the playlist outlives this service instance and is read and replaced by the static
   * accessors as well as by the worker thread.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read state on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  public Audio543563_PlaylistManager() {
    super("Audio543563_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio543563_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // Zero overrides the one-day default read in onHandleIntent, so a load started with this
    // intent accepts a saved playlist of any age.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns the playlist only when the loader finishes neither cancelled nor failed and the data
   * is young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
   * leaves it at LOADING when the loader was cancelled or failed without an exception. The loader
   * is stored in the field first so a cancel arriving mid-load can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: a start time of 10000 and a saved timestamp of 4000 give an age of 6000,
          // which is stale against a max age of 5000; a negative age, from a timestamp later than
          // the start, is also treated as stale.
          long age = (startTime - loader.timestamp);
          // a non-positive max age accepts a playlist of any age
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the loaded broadcast goes out in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any context in the app even when the
   * service is not running; it yields UNKNOWN until the first status has been written.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Any missing playlist, null or empty filename, or IOException ends in ERROR_SAVING plus an
   * error broadcast; only a completed save sends the saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a loader that does the writing, and the field is replaced so
      // onDestroy sees it; onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the in-memory and persisted status in step; broadcastError and onDestroy read the field,
   * outside callers read the preferences.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(KEY_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is on disk before the next step; this
        // runs on the worker thread, not the UI thread.
        editor.commit();
      }
    }
  }

  /**
   * The current status name travels with every error, so receivers can tell a cancel from a
   * failure; filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before any intent is handled, since every result path sends through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy; any other pending or running load is marked
    // cancelled, and a running expansion is cancelled below.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a cancel that lands after a successful
          // load still reports CANCELLED_LOADING and drops the playlist.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              msg.putExtra(EXTRA_FILENAME, filename);
              msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(msg);
            }
          } else {
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers
            // can decide whether to reload.
            msg.putExtra(EXTRA_STATUS, status.name());
            msg.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(msg);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        Playlist playlist = null;
        String id = currentPlaylist.id;
        // All four ids must name string-array resources; getStringArray throws
        // Resources.NotFoundException for an id that is not one, including the default 0.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off; a null filename passes this check and is later
        // rejected by savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources r = getResources();
          if (r != null) {
            // The expander starts from the current playlist's id, title and metadata, and is kept
            // in the field so cancel and onDestroy can stop it.
            expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
              String[] files = r.getStringArray(filesResId);
              String[] titles = r.getStringArray(titlesResId);
              String[] descriptions = r.getStringArray(descriptionsResId);
              String[] trackTypes = r.getStringArray(trackTypesResId);
              expander.description = currentPlaylist.description;
              expander.author = currentPlaylist.author;
              expander.imageUrl = currentPlaylist.imageUrl;
              expander.link = currentPlaylist.link;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        if ((expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The local variable still holds the playlist as it was before expansion, so that is
          // what AudioService receives here.
          AudioService.onPlaylistExpanded(currentPlaylist);
          if (playlist != null) {
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // The class name is needed because the local variable of the same name hides the
            // static field.
            Audio543563_PlaylistManager.currentPlaylist = playlist;
            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(msg);
          }
          // Saving runs after the expanded broadcast on the same worker thread, moving the status
          // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field holds; with no current playlist this reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      // ACTION_CANCEL is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect at once
    // instead of waiting in the queue behind the work it targets. The intent is still passed to
    // super and queued, but onHandleIntent matches no branch for it. stopSelf leads to onDestroy,
    // which cancels whatever is still pending or running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
