/*
 * Loads, expands and saves a single playlist on the IntentService worker thread. It reports each
 * outcome through local broadcasts and mirrors its progress as a status name in private shared
 * preferences, which readStatus and the is... helpers query from any context. Load reads a file
 * through a Playlist loader, keeps the result only if its timestamp is within a maximum age, and
 * stores it in the static loadedPlaylist. Expand and save both work on that static playlist, so a
 * load or setLoadedPlaylist must come first. Cancel intents are handled in onStartCommand on the
 * main thread, which sets the shared volatile fields and stops the current loader or expander.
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

public class Audio543568_PlaylistManager extends IntentService {

  /**
   * Prefix for every action and broadcast name; receivers must match the full strings built from
   * it.
   */
  private static final String PACKAGE_PREFIX = "com.mivorio.dev712412.app984435.Audio543568.PlaylistManager.";

  /**
   * Extra keys use this prefix, which lacks the Audio543568 segment, so senders and receivers must
   * use these exact constants.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.extra.";

  /**
   * Name of the private preferences file; readStatus opens the same name so other components see
   * the status written here.
   */
  private static final String SETTINGS_NAME = "com.mivorio.dev712412.app984435.Audio543568.PlaylistManager";

  /**
   * Single key for the status; each change overwrites the previous value.
   */
  private static final String PROPERTY_STATUS = "STATUS";

  private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

  private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

  private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

  private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Age limit for a load; zero or a negative value turns the freshness check off in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String BROADCAST_PLAYLIST_LOADED = 
      PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = 
      PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = 
      PACKAGE_PREFIX + "broadcast.ERROR";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it stays true for this service instance.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the status; setStatus keeps it in step with the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the most recent loader, used for both loading and saving, so that onDestroy and a cancel
   * intent can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static so it survives between intents; expand and save read it, while load and expand replace
   * it.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * Set in onCreate; every broadcast helper depends on it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The name passed to the superclass names the worker thread.
   */
  public Audio543568_PlaylistManager() {
    super("Audio543568_PlaylistManager");
  }

  /*package*/ static Intent newLoadIntent(Context packageContext, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio543568_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Stores the enum name; commit writes synchronously, so other components reading after this
   * returns see the new value.
   */
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = 
        getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; otherwise it maps the stored name back to the
   * enum with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN; // The default
    SharedPreferences settings = 
        context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    if ((settings != null) && (settings.contains(PROPERTY_STATUS))) {
      result = PlaylistStatus.valueOf(settings.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Queries a ContextWrapper's settings for a flag indicating whether or not the playlist is
   *   currently being expanded.
   * @param context Context for which to query the shared preferences.
   * @return true in case the playlist is being expanded, false otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    boolean result = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  /**
   * Queries a ContextWrapper's settings for a flag indicating whether or not the playlist is
   *   currently being loaded or expanded.
   * @param context Context for which to query the shared preferences.
   * @return true in case the playlist is being loaded or expanded, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean result = false;
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }

  /**
   * Queries a ContextWrapper's settings for a flag indicating whether or not the playlist is
   *   currently being saved or expanded.
   * @param context Context for which to query the shared preferences.
   * @return true in case the playlist is being saved or expanded, false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean result = false;
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }

  /**
   * Lets other components build names that share this service's prefix.
   */
  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  /**
   * Returns the loaded playlist.
   * @return The loaded playlist, or null if none has been loaded.
   */
  /*nonpublic*/ static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /*nonpublic*/ static void setLoadedPlaylist(Playlist value) {
    loadedPlaylist = value;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Carries the current status name so receivers can tell which step failed; filename and id are
   * added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Returns the playlist only if loading succeeded and the file is fresh; otherwise it returns
   * null and records NOT_FOUND, STALE or ERROR_LOADING. A cancelled or failed loader gives null
   * without changing the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load, so time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            long timestamp = loader.timestamp;
            long age = now - timestamp;
            // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the limit and the result is STALE; a timestamp in the future gives a
            // negative age, also STALE; a limit of 0 accepts anything.
            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
              result = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist here, before onHandleIntent stores it in
              // loadedPlaylist and broadcasts it.
              AudioService.onPlaylistLoaded(result);
            } else {
              status = PlaylistStatus.STALE;
              putStatus(PROPERTY_STATUS, status);
            }
          } // If not failed.
        } // If not cancelled.
      } catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
        putStatus(PROPERTY_STATUS, status);
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        putStatus(PROPERTY_STATUS, status);
      }
    }
    return result;
  }

  /**
   * Updates both copies so that readStatus elsewhere and broadcastError here report the same
   * value.
   */
  private void setStatus(PlaylistStatus value) {
    this.status = value;
    putStatus(PROPERTY_STATUS, this.status);
  }
  
  /**
   * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast.
   * Otherwise the playlist is wrapped in a new loader that becomes the shared loader field. The
   * status becomes SAVING, so onDestroy leaves the save alone.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
    }
    if (loader == null) {
      return;
    }
    try {
      // Success ends in SAVED and an IOException in ERROR_SAVING; both paths notify listeners.
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts are delivered only within this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled unless the status is SAVING, so an in-progress save
    // can finish; a running or pending expander is always cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is missing; newLoadIntent always
        // supplies 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24); // 1 day
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          // Try to load the fresh playlist, i.e. not older than maxAge.
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any cancellation (the flag, the loader, or an expander left over from an earlier
          // intent) turns the outcome into CANCELLED_LOADING, even when a playlist was read.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers calling getLoadedPlaylist get this
                // playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist recorded, such as STALE or NOT_FOUND, which
              // tells receivers why nothing was loaded.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
              return;
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Without a prior load the playlist is null and the action ends in ERROR_EXPANDING with no
        // id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audio543568_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          // Callers must supply all four string-array resource ids, because the defaults of 0 are
          // not valid resource ids for getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save happens only when the flag is set and the filename is not empty; a null
          // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null; 
            return;
          } else {
            // Expand the loaded playlist.
            if (playlist != null) {
              // Fetch the track lists from the resources.
              Resources res = getResources();
              if (res != null) {
                // The expander is keyed by the loaded playlist's id and title and copies its other
                // metadata before expand combines the four parallel arrays.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.imageUrl = playlist.imageUrl;
                  expander.author = playlist.author;
                  expander.link = playlist.link;
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            }
          }
          // A cancel that reaches the expander during expansion, from onStartCommand or onDestroy,
          // discards the result.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the static playlist with the expanded one before broadcasting, so a save
              // that follows stores the expanded version.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the final status becomes SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist overwrites this SAVING status with its own result.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = Audio543568_PlaylistManager.getLoadedPlaylist();
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Called without a start id, this requests a stop no matter which intents are still
        // queued, and onDestroy then cancels any remaining work.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
