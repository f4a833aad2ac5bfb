/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can check
 * progress through readStatus and the isLoading, isSaving and isExpanding helpers. Results go out
 * as local broadcasts that carry a filename and playlist id, while the playlist object itself is
 * handed over through the static currentPlaylist field. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy. onCreate must run before any work, since every broadcast uses the manager it
 * sets.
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

public class Audio543575_PlaylistManager extends IntentService
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543575.PlaylistManager";
    /**
     * A single preferences key, so each setStatus overwrites it and it only ever holds the latest
     * status.
     */
    private static final String KEY_STATUS = "STATUS";
    
    // These constants relevant to the creation and handling of Intents
    private static final String ACTION_PREFIX   = "com.mivorio.dev712412.app984435.Audio543575.PlaylistManager.action.";
    /**
     * onHandleIntent handles LOAD, SAVE and EXPAND; CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD     = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "CANCEL";
    
    /**
     * Extras use their own prefix, which lacks the Audio543575 segment found in the action and
     * broadcast prefixes, so senders and receivers must use these constants rather than build the
     * strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Resource ids of the four parallel string arrays that the EXPAND action reads; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev712412.app984435.Audio543575.PlaylistManager.broadcast.";
    /**
     * Receivers have to register for these exact action strings with the same
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static so that the playlist outlives this service instance and can be read by other
     * components through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Audio543575_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio543575_PlaylistManager");
    }
    
    // --------------------------------------------------------------------------------------------
    // Static Methods to Create Intents to Invoke the Service
    // --------------------------------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
        // onHandleIntent falls back to 86400000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }    
    
    /**
     * Returns the loaded playlist only when the load finishes without cancel or failure and passes
     * the age check; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader cancels or fails without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;
        
        // Kept in the field, not a local, so that a CANCEL intent or onDestroy can flag this
        // loader while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured against the moment loading began.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loadCancelled = loader.isCancelled();
                boolean loadFailed = loader.hasFailed();
                if (!loadCancelled && !loadFailed)
                {
                    // For example, with maxAgeMillis 86400000 and a timestamp 7200000 ms before
                    // loadTime, the age of 7200000 is in range and the playlist is FRESH; a
                    // timestamp later than loadTime gives a negative age and STALE.
                    long playlistAge = loadTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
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

        return pl;
    }
    
    /**
     * Works from any ContextWrapper, so code outside this service can check progress; it returns
     * UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            String sStatus = preferences.getString(KEY_STATUS, status.name());
            status  = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    public static String getPrefix()
    {
        // This is the common root shared by the preference name and the action and broadcast
        // prefixes.
        return "com.mivorio.dev712412.app984435.Audio543575.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
     * an error broadcast, as does an IOException during the save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field used by broadcastError and the stored copy read by readStatus, in that
     * order.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        putStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void putStatus(String key, PlaylistStatus stat)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(key, stat.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                edit.commit();
            }
        }
    }
    
    /**
     * The status extra comes from the field, so callers must call setStatus before this; filename
     * and playlist id are only added when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // EXPANDING also counts as loading and as saving in the two helpers below.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
    
    // --------------------------------------------------------------------------------------------
    // Lifecycle Methods
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method relies on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running so a save in progress is not interrupted, while
        // an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    // --------------------------------------------------------------------------------------------
    // Service Methods
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents are ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so that isLoading is true for the whole time
                // loadPlaylist runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0; the 24-hour default only applies to intents
                // built without this extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a successful load: even a playlist that loaded
                    // completely is reported as CANCELLED_LOADING. An expander left over from an
                    // earlier expand also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // No playlistId to send since it was not loaded yet.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader cancelled or failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on whatever currentPlaylist holds; with none, it ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist orig = currentPlaylist;
                
                Playlist pl = null;
                String playlistId = null;
                
                if (orig != null)
                {
                    playlistId = orig.id;
                    // A missing resource id extra reads as 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, since "".equals(null) is
                    // false; if saving is requested, savePlaylist then rejects it and the status
                    // ends as ERROR_SAVING.
                    final boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel flagged before expansion starts returns without building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    }
                    else if (orig != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] rawTrackTypes = res.getStringArray(trackTypesResId);
                                expander.author = orig.author;
                                expander.imageUrl = orig.imageUrl;
                                expander.description = orig.description;
                                expander.link = orig.link;
                                // The four arrays are passed as parallel lists. Author, image,
                                // description and link are copied from the original playlist.
                                pl = expander.expand(files, titles, descriptions, rawTrackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation of the expander is checked before the result, so a built
                    // playlist is dropped once the expander reports cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                    }
                    else if (pl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist here, not the expanded one
                        // in pl.
                        AudioService.onPlaylistExpanded(orig);
                        
                        // Only the playlist ID is broadcast; the expanded playlist itself is handed over
                        // through the currentPlaylist static variable (see getCurrentPlaylist/setCurrentPlaylist).
                        if (pl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, and its SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveExpanded)
                        {
                            savePlaylist(pl, filename);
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
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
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
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again by its own rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
