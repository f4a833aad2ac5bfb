/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. Every status change goes into a volatile field and into
 * SharedPreferences, so other components can poll it through the static readStatus helpers. The
 * static currentPlaylist carries the result of a load or an expansion into later expand and save
 * requests. Cancel requests are caught in onStartCommand on the main thread, which lets them reach
 * work that is already running through the shared volatile loader, expander and cancelled fields.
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

public class Audio543604_PlaylistManager extends IntentService {
 /**
  * The action and broadcast names are built from getActionPrefix() during static initialisation;
  * this works because that method only returns a constant string.
  */
 private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
 private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
 private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
 private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
 private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
 private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 private static final String PL_MANAGER_PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543604.PlaylistManager";
 private static final String STATUS_KEY = "STATUS";

 /**
  * Static, so it outlives each service instance and is shared with the static getter and setter;
  * it is replaced after a successful load or expansion.
  */
 private static Playlist currentPlaylist;
 /**
  * These are volatile because the worker thread writes them while onStartCommand and onDestroy
  * read or change them on the main thread.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 private volatile boolean cancelled;
 private LocalBroadcastManager broadcastManager;

 public Audio543604_PlaylistManager() {
  super("Audio543604_PlaylistManager");
 }

 /**
  * A max age of 0 turns off the freshness check in loadPlaylist; an intent without this extra
  * would instead use the one-day default in onHandleIntent.
  */
 static Intent createLoadIntent(Context context, String filename) {
  Intent intent = new Intent(ACTION_LOAD, null, context, Audio543604_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }

 /**
  * Returns null unless the loader finishes without cancelling or failing and the saved data is
  * young enough. On cancel or failure without an exception, the status is left as the caller set
  * it (LOADING).
  */
 private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
   PlaylistStatus stat = null;
   try {
    final long start = System.currentTimeMillis();
    loader.load(this, filename);
    if (!loader.isCancelled() && !loader.hasFailed()) {
     // The age is measured from the start of this load back to the saved timestamp. With maxAge
     // 86400000 and a timestamp two days old, age is 172800000, so the result is STALE and null. A
     // timestamp in the future gives a negative age and is also STALE.
     long age = (start - loader.timestamp);
     if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     } else {
      // Too old
      setStatus(PlaylistStatus.STALE);
     }
    }
   } catch (FileNotFoundException fnf) {
    stat = PlaylistStatus.NOT_FOUND;
   } catch (IOException e) {
    e.printStackTrace();
    stat = PlaylistStatus.ERROR_LOADING;
   }
   // stat is set only by the two catch blocks, so a normal path never overwrites FRESH or STALE
   // here.
   if (stat != null)
    setStatus(stat);
  }
  return playlist;
 }

 /**
  * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum constant
  * makes valueOf throw IllegalArgumentException.
  */
 static PlaylistStatus readStatus(ContextWrapper context) {
  PlaylistStatus retval = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences(PL_MANAGER_PREFS_NAME, 0);
  if (prefs != null && prefs.contains(STATUS_KEY)) {
   String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
   retval = PlaylistStatus.valueOf(name);
  }
  return retval;
 }

 public static String getActionPrefix() {
  return "com.mivorio.dev712412.app984435.Audio543604.PlaylistManager.";
 }

 static void setCurrentPlaylist(Playlist pl) {
  currentPlaylist = pl;
 }
 /**
  * A null playlist, or a null or empty filename, skips the save and goes straight to ERROR_SAVING
  * with an error broadcast. An IOException from the loader leads to the same outcome.
  */
 private void savePlaylist(Playlist pl, String filename) {
  boolean fail = true;
  if (pl != null && filename != null && !"".equals(filename)) {
   fail = false;
   setStatus(PlaylistStatus.SAVING);
   loader = new Playlist.PlaylistLoader(pl);
   if (loader != null) {
    try {
     loader.save(this, filename);
     setStatus(PlaylistStatus.SAVED);
     broadcastPlaylistSaved(filename);
    } catch (IOException e) {
     e.printStackTrace();
     fail = true;
    }
   }
  }
  if (fail) {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
 }
 /**
  * The field and the stored copy are updated together. commit() writes synchronously, so
  * readStatus called from another component sees the new value once this returns.
  */
 private void setStatus(PlaylistStatus newStatus) {
  status = newStatus;
  putStatus(STATUS_KEY, newStatus);
 }

 private void broadcastPlaylistSaved(String filename) {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_SAVED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(intent);
 }
 private void putStatus(String key, PlaylistStatus newStatus) {
  SharedPreferences prefs = getSharedPreferences(PL_MANAGER_PREFS_NAME, 0);
  if (prefs != null) {
   SharedPreferences.Editor ed = prefs.edit();
   if (ed != null) {
    ed.putString(key, newStatus.name());
    ed.commit();
   }
  }
 }

 /**
  * Receivers learn which kind of error happened from the current status name, so setStatus must
  * run before this call.
  */
 private void broadcastError(String filename, String playlistId) {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null)
   intent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null)
   intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  broadcastManager.sendBroadcast(intent);
 }

 static Playlist getCurrentPlaylist() {
  return currentPlaylist;
 }
 /**
  * Both EXPANDING checks and the next two helpers only read the status stored by setStatus, so
  * they reflect the most recent request, even one that has ended.
  */
 static boolean isExpanding(ContextWrapper context) {
  return readStatus(context) == PlaylistStatus.EXPANDING;
 }
 /**
  * EXPANDING counts as loading here and, below, also as saving, because an expansion may be
  * followed by a save.
  */
 static boolean isLoading(ContextWrapper context) {
  PlaylistStatus ps = readStatus(context);
  return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
 }
 static boolean isSaving(ContextWrapper context) {
  PlaylistStatus ps = readStatus(context);
  return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
 }
 @Override
 public void onCreate() {
  super.onCreate();
  // Must be set before any broadcast; the service calls onCreate before it delivers any intent to
  // onHandleIntent.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }
 @Override
 public void onDestroy() {
  // A running save is left alone so the file is not cut short; a pending or running load and any
  // expansion are cancelled.
  if (status != PlaylistStatus.SAVING) {
   if (loader != null && (loader.isPending() || loader.isRunning())) {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }
  if (expander != null) {
   if (expander.isPending() || expander.isRunning())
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
    // If the extra is absent, the default age limit is 24 hours in milliseconds.
    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    if (filename == null || "".equals(filename)) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    } else {
     Playlist playlist = loadPlaylist(filename, maxAge);
     // The cancelled flag, or a cancelled loader or expander, makes the whole load count as
     // cancelled even if a playlist came back.
     if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
      if (playlist != null) {
       if (playlist != null) {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
       }
      } else {
       Intent playlistNotLoadedIntent = new Intent();
       playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
       // LOADING when the loader failed without throwing.
       playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
       playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(playlistNotLoadedIntent);
      }
     } else {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
    }
   } else if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);

    // Expansion needs a playlist already loaded or set; without one it goes straight to
    // ERROR_EXPANDING with no ids.
    Playlist origPlaylist = currentPlaylist;
    int files_res = 0;
    int titles_res = 0;
    int descriptions_res = 0;
    int track_types_res = 0;
    String filename = null;
    boolean saveAfterExpanding = false;

    if (origPlaylist != null) {
     String plId = origPlaylist.id;
     files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     filename = intent.getStringExtra(EXTRA_FILENAME);
     // A null filename still passes this test, so a request to save after expanding with no
     // filename ends in ERROR_SAVING inside savePlaylist.
     saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     Playlist pl = null;
     // A cancel that arrived before this point stops the expansion before any resources are read.
     if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, origPlaylist.id);
      return;
     } else if (origPlaylist != null) {
      Resources res = getResources();
      if (res != null) {
       // The expander keeps the original id and title and is given the original author, link,
       // description and image, so only the track list comes from the four resource arrays.
       expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
       if (expander != null) {
        String[] files = res.getStringArray(files_res);
        String[] titles = res.getStringArray(titles_res);
        String[] descriptions = res.getStringArray(descriptions_res);
        String[] track_types = res.getStringArray(track_types_res);

        expander.author = origPlaylist.author;
        expander.link = origPlaylist.link;
        expander.description = origPlaylist.description;
        expander.imageUrl = origPlaylist.imageUrl;

        pl = expander.expand(files, titles, descriptions, track_types).build();
       }
      }
     }
     // This is checked before the result, so a cancel during expand() wins even if a playlist was
     // built.
     if (expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, plId);
     } else if (pl != null) {
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is given the original playlist, and currentPlaylist is replaced only after
      // this call.
      AudioService.onPlaylistExpanded(origPlaylist);
      if (pl != null) {
       // Broadcast the expanded playlist
       Intent playlistExpandedIntent = new Intent();
       playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
       playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       currentPlaylist = pl;
       playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
       broadcastManager.sendBroadcast(playlistExpandedIntent);
      }
      // The save runs in the same worker call, so the status moves from EXPANDED to SAVING and
      // then to SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
       savePlaylist(pl, filename);
      }
     } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, plId);
     }
    } else {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   } else if (ACTION_SAVE.equals(action)) {
    setStatus(PlaylistStatus.SAVING);
    // The save always uses whatever currentPlaylist holds; if it is null, this ends in
    // ERROR_SAVING.
    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
   } else if (ACTION_CANCEL.equals(action)) {
    // Cancellation is handled in onStartCommand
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
    stopSelf();
   }
  }
  // The cancel intent is still queued by super, and onHandleIntent then ignores it.
  return super.onStartCommand(intent, flags, startId);
 }
}
