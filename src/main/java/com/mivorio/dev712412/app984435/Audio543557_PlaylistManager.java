/*
 * Runs playlist work one intent at a time on the worker thread of an IntentService: loading from a
 * file, expanding the current playlist from string-array resources, saving it, and cancelling.
 * Progress goes through setStatus, which keeps a field and a SharedPreferences copy so the static
 * helpers can read it from outside the service. Results go out as local broadcasts. The static
 * currentPlaylist links the actions: a load or setCurrentPlaylist must set it before an expand or
 * save can use it. Cancel is handled in onStartCommand on the calling thread and sets flags that
 * the busy worker checks.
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

public class Audio543557_PlaylistManager extends IntentService
{

   protected final static String          ACTION_PREFIX                        = "com.mivorio.dev712412.app984435.Audio543557.PlaylistManager.";
   protected final static String          EXTRA_PREFIX                         = "com.mivorio.dev712412.app984435.PlaylistManager.";
   protected final static String          ACTION_LOAD                          = ACTION_PREFIX + "action.LOAD";
   protected final static String          ACTION_SAVE                          = ACTION_PREFIX + "action.SAVE";
   protected final static String          ACTION_EXPAND                        = ACTION_PREFIX + "action.EXPAND";
   protected final static String          ACTION_CANCEL                        = ACTION_PREFIX + "action.CANCEL";
   protected final static String          BROADCAST_ERROR                      = ACTION_PREFIX + "broadcast.ERROR";
   protected final static String          BROADCAST_PLAYLIST_LOADED            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   protected final static String          BROADCAST_PLAYLIST_SAVED             = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   protected final static String          BROADCAST_PLAYLIST_EXPANDED          = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   protected final static String          BROADCAST_PLAYLIST_NOT_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   protected final static String          EXTRA_FILENAME                       = EXTRA_PREFIX + "extra.FILENAME";
   protected final static String          EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "extra.FILES_RES_ID";
   protected final static String          EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   protected final static String          EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   protected final static String          EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   protected final static String          EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   protected final static String          EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   protected final static String          EXTRA_STATUS                         = EXTRA_PREFIX + "extra.STATUS";
   protected final static String          EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   protected final static String          KEY_STATUS                           = "STATUS";

   /**
    * Static, so it outlives each service instance. A successful load or expand replaces it, and so
    * does setCurrentPlaylist. Expand reads it as its seed and save writes it out.
    */
   private static Playlist                currentPlaylist;
   /**
    * The loader, builder and cancelled fields are volatile because onStartCommand and onDestroy
    * write them while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander builder;
   private volatile boolean               cancelled;
   private LocalBroadcastManager          broadcastManager;

   /**
    * Mirrors the persisted status. broadcastError and the not-loaded broadcast send this value, so
    * setStatus must run before they do.
    */
   private volatile PlaylistStatus        status                                 = PlaylistStatus.UNKNOWN;

     
   public Audio543557_PlaylistManager()
   {
      super("Audio543557_PlaylistManager");
   }
   
   /**
    * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
    * gets the one-day default in onHandleIntent.
    */
   static Intent loadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Audio543557_PlaylistManager.ACTION_LOAD, null, context,
            Audio543557_PlaylistManager.class);
      intent.putExtra(Audio543557_PlaylistManager.EXTRA_FILENAME, filename);

      // Load without expiry
      intent.putExtra(Audio543557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Returns the playlist only when the load was neither cancelled nor failed and was not stale.
    * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
    * at LOADING when the loader reports cancelled or failed.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist result = null;
      // Stored in the field as well, so that a cancel or onDestroy during load() can mark this
      // loader cancelled.
      Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long startedAt = System.currentTimeMillis();
            loader.load(this, filename);

            // If not cancelled and not failed.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: a start time of 1,000,000 and a timestamp of 900,000 give an age of
               // 100,000, which is not stale under the one-day default. A timestamp later than the
               // start gives a negative age, which counts as stale.
               long age = startedAt - loader.timestamp;

               // true if we are using an expiry period (i.e. > 0) AND
               // (age < 0 (clock changed) OR age > expiry period)
               boolean stale = (maxAge > 0 && (age < 0 || age > maxAge));

               if (stale)
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  // Hand the playlist to AudioService.
                  AudioService.onPlaylistLoaded(result);

               }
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

      return result;
   }

   /**
    * Reads the preferences file that saveStatus writes, named by ACTION_PREFIX without its
    * trailing dot. Enum valueOf throws IllegalArgumentException if the stored string is not a
    * PlaylistStatus constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      SharedPreferences prefs = context.getSharedPreferences(
            ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length() - 1).toString(), Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(KEY_STATUS))
         return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      else
         return PlaylistStatus.UNKNOWN;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Lets callers seed expand or save without running a load first.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      Audio543557_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
    * broadcast, and so does an IOException from save. On success the status becomes SAVED and a
    * saved broadcast carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field with a saving loader, which onDestroy leaves alone while the
         // status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

   }

   /**
    * Callers elsewhere poll getStatus, so each change is written through to preferences at once.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus(KEY_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * commit writes synchronously, which is acceptable here because callers run on the worker
    * thread.
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.subSequence(0,
            ACTION_PREFIX.length() - 1).toString(), Context.MODE_PRIVATE);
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
    * The status extra tells receivers which failure occurred, for example CANCELLED_EXPANDING or
    * ERROR_SAVING.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * The three helpers below read the persisted status rather than the field, so they need only a
    * context and no service instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);

   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is still pending or running is marked cancelled unless a save is in
      // progress. A live expander is cancelled as well.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (builder != null && (builder.isPending() || builder.isRunning()))
         builder.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         // Each branch below ends by setting a status, and all but SAVE send at least one
         // broadcast.
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audio543557_PlaylistManager.EXTRA_FILENAME);
            // When the extra is missing, the maximum age defaults to 86,400,000 ms, which is one
            // day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // A result counts only if nothing signalled cancel. The builder check can see an
            // expander left over from an earlier expand on this same instance.
            if (!cancelled && (loader == null || !loader.isCancelled())
                  && (builder == null || !builder.isCancelled()))
            {
               if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is set before the broadcast, so receivers can fetch it
                     // through getCurrentPlaylist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // The status extra here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending
                  // on how loadPlaylist ended.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // Reached whenever any cancel signal is set, even if a playlist was loaded.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // The seed is read once, so a concurrent setCurrentPlaylist does not change this run.
            Playlist seed = Audio543557_PlaylistManager.currentPlaylist;
            if (seed != null)
            {
               String sourcePlaylistId = seed.id;

               // Missing extras default to 0. All four arrays are fetched and passed to expand
               // together, so callers must supply every id.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty filename blocks the save. A null filename with the flag set still
               // reaches savePlaylist, which then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;
               // This catches a cancel that arrived before expansion started.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, seed.id);
                  return;
               }
               else if (seed != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // Held in the field so that onStartCommand or onDestroy can cancel it while
                     // expand runs.
                     builder = new Playlist.PlaylistExpander(seed.id, seed.title);
                     if (builder != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy over the description.
                        builder.description = seed.description;
                        
                        // Also copy over author, image and link.
                        builder.author = seed.author;
                        builder.imageUrl = seed.imageUrl;
                        builder.link = seed.link;

                        // Build playlist from the expander
                        expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during expansion wins even if a playlist was built.
               if (builder != null && builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylistId);
                  return;
               }

               // On success the status becomes EXPANDED and AudioService receives the seed
               // playlist, not the expanded one. The static playlist becomes the expanded one, and
               // an optional save then moves the status to SAVED or ERROR_SAVING.
               if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // Hand the seed playlist to AudioService.
                  AudioService.onPlaylistExpanded(seed);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, filename);

                  return;
               }

               // The expander ran but produced nothing, or the resources or builder were
               // unavailable.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, sourcePlaylistId);
               return;
            }

            // With no seed there is no playlist id to report.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds now. It may be null, which savePlaylist reports
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Handled in onStartCommand.
         }
      }
   }

   /**
    * Runs on the thread that delivers the intent, before the intent joins the worker queue, so the
    * flags take effect while a load or expand is still running. cancelled is never cleared, so
    * later intents handled by this instance also see it. The cancel intent is still queued
    * afterwards and ignored in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Special case handling for Cancel action which can occur on a parallel thread
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (builder != null)
            builder.cancel();
         // Stopping the service triggers onDestroy, which repeats the cancellation checks.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }   

}
