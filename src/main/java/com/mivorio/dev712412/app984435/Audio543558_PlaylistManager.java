/*
 * Loads, expands and saves one shared playlist on a background worker thread, handling queued
 * intents one at a time, and reports each outcome through local broadcasts. Every step records its
 * progress with setStatus, which updates an instance field and also commits the value to private
 * SharedPreferences; the static status checks read it back from there for other components. A
 * playlist that is loaded or expanded is kept in a static field that outlives the service
 * instance, and later expand and save requests work from that field. Cancel intents are acted on
 * in onStartCommand on the main thread, so they can flag the loader or expander while the worker
 * thread is still busy with an earlier intent.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543558_PlaylistManager extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by successful LOAD and EXPAND requests and read by EXPAND and SAVE; being static, it
     * keeps its value after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its current name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save, so after a save it refers to the saving loader;
     * onStartCommand and onDestroy read it on the main thread to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio543558_PlaylistManager()
    {
        super("Audio543558_PlaylistManager");
    }

    /**
     * Puts an age limit of 0, which loadPlaylist treats as no limit, so a stored playlist of any
     * age is accepted; an intent without this extra gets a one-day limit in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String path)
    {
        final Intent intent = new Intent(
            getActionPrefix() + "action.LOAD", null,
            context, Audio543558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", path);
        final long maxAge = 0L;
        intent.putExtra(
            "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Returns a playlist only if loading was not cancelled, did not fail and the stored timestamp
     * is within maxAge. For example, with maxAge 86400000 and a timestamp two days before now, age
     * is 172800000, the status becomes STALE, and the result is null. A cancelled or failed load
     * without an exception changes no status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String path, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading starts, so age is measured from the start of
                // the load rather than its end.
                final long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless maxAge is 0 or below.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty path, skips the save and falls through to ERROR_SAVING.
     * A save that succeeds returns early, so the closing error lines run only on rejection or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String path)
    {
        if (playlist != null && path != null && !"".equals(path))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, path);
                setStatus(PlaylistStatus.SAVED);
                // The status is set before the broadcast, so receivers that call isSaving already
                // see SAVED.
                broadcastPlaylistSaved(path);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // If path is null, the FILENAME extra is left out of this error broadcast.
        broadcastError(path, null);
    }

    /**
     * Reads the committed status, not the field, so it can be called from any component. Because
     * SharedPreferences persist, a status stored before the process ended is still returned
     * afterwards.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also returns true while EXPANDING, just as isLoading does.
     */
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev712412.app984435.Audio543558.PlaylistManager.";
    }

    /**
     * The field must be updated before any broadcastError call, which reads it; the stored copy
     * serves the static checks.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.mivorio.dev712412.app984435.Audio543558.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev712412.app984435.Audio543558.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored value is in
                // place before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so every broadcast helper
        // can use this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so the write can finish. A running loader or
        // expander is marked cancelled otherwise.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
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
            // The status is set to LOADING before the extras are checked, so even an empty path
            // briefly reports LOADING.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(
                    "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                    "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L); // One day
                if (path != null && !"".equals(path))
                {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Cancellation is checked before the result, so a load cancelled partway
                    // reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist; the broadcast itself
                            // carries only the path and id.
                            Audio543558_PlaylistManager.currentPlaylist =
                                playlist;
                            broadcast.putExtra(
                                "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
                                path);
                            broadcast.putExtra(
                                "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING after a load
                        // that ended that way, or LOADING when the loader failed without an
                        // exception.
                        broadcast.putExtra(
                            "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS",
                            status.name());
                        broadcast.putExtra(
                            "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
                            path);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // Expansion builds on the current static playlist, so an earlier LOAD or EXPAND
                // must have set it; otherwise the code after this block reports ERROR_EXPANDING
                // with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                final Playlist previousPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (previousPlaylist != null)
                {
                    final String playlistId = previousPlaylist.id;
                    // Missing resource extras default to 0, which is never a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String path = intent.getStringExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                    // A null path passes this check too, so the flag is still read; savePlaylist
                    // then rejects the null path with ERROR_SAVING.
                    if (!"".equals(path))
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                    "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    }
                    else if (previousPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new playlist keeps the previous id and title, and the four lines
                            // after the arrays copy the remaining metadata, so only the track
                            // lists come from resources.
                            expander = new Playlist.PlaylistExpander(
                                previousPlaylist.id,
                                previousPlaylist.title);
                            if (expander != null)
                            {
                                final String[] files =
                                    res.getStringArray(
                                        filesResId);
                                final String[] titles =
                                    res.getStringArray(
                                        titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes =
                                    res.getStringArray(
                                        trackTypesResId);
                                expander.description = previousPlaylist.description;
                                expander.imageUrl = previousPlaylist.imageUrl;
                                expander.author = previousPlaylist.author;
                                expander.link = previousPlaylist.link;
                                playlist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build();
                            }
                        }
                    }
                    if (expander != null &&
                        expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // static field and the broadcast use the newly built one.
                        AudioService.onPlaylistExpanded(previousPlaylist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            Audio543558_PlaylistManager.currentPlaylist =
                                playlist;
                            broadcast.putExtra(
                                "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, path);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                            null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String path = intent.getStringExtra(
                    "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, path);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start ID stops the service; onDestroy then cancels any
                // pending or running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() +
            "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
            "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either identifier may be null and is then left out, so receivers must allow for an error
     * broadcast with only a STATUS extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
            "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra(
                "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra(
                "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
