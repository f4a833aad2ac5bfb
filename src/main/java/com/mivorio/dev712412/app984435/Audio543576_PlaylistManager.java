/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers without binding to the service. The loaded or expanded playlist is held in a
 * static field, which later expand and save requests read instead of receiving a playlist in the
 * intent. Cancel requests are caught in onStartCommand on the main thread and set flags the worker
 * checks after loading or expanding, and onDestroy cancels any loader or expander still pending or
 * running.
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

public class Audio543576_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager";

    private LocalBroadcastManager broadcaster;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus, mirrored in preferences; broadcastError and
     * broadcastPlaylistNotLoaded copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service; set by
     * setCurrentPlaylist and by the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the work the worker thread is
     * doing right now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio543576_PlaylistManager()
    {
        super("Audio543576_PlaylistManager");
    }

    public static String getPreferencesName()
    {
        return "com.mivorio.dev712412.app984435.Audio543576.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for a string that is not a constant name, and putStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, playlistStatus.name()));
        }

        return playlistStatus;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; an intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Skipped while saving so teardown does not flag the loader that savePlaylist is using; a
        // loader still loading is marked cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent the value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms is 24 hours, used only when the intent carries no max-age extra.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading because cancel flags are set from the main thread while
                // load runs; a cancel wins even if a playlist was read, and it is reported as an
                // error with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    // The status set inside loadPlaylist travels with this broadcast: STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled or
                    // failed without throwing.
                    broadcastPlaylistNotLoaded(filename);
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
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the static field, so a later request replacing
            // currentPlaylist does not change what this expansion uses.
            Playlist receivedPlaylist = currentPlaylist;
            if (receivedPlaylist != null)
            {
                String playlistId = receivedPlaylist.id;
                Playlist expandedPlaylist;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion starts skips building altogether.
                if (cancelled)
                {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    expandedPlaylist = receivedPlaylist != null ? expand(receivedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                }

                // Catches a cancel delivered through onStartCommand while expand was building the
                // playlist.
                if (expander != null && expander.isCancelled()) // cancelled while expanding?
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(receivedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving comes after the expanded broadcast, so receivers see EXPANDED
                        // first and then either a saved or an error broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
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
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent; the cancel intent is still
        // passed on and reaches onHandleIntent, where it does nothing.
        boolean cancelRequested = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancelRequested)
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

            // Stopping leads to onDestroy, which cancels again anything still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is too old, missing or
     * unreadable, with the matching status already set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so age is measured from when this request began reading.
                final long created = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = created - loader.timestamp;
                    // For example created 1,000,000 and timestamp 900,000 give age 100,000, fresh
                    // under a one-day limit; a timestamp later than created makes age negative and
                    // also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Metadata is copied from the raw playlist, and tracks come from four string arrays passed
     * side by side to expand. The expander is kept in a field so a cancel or onDestroy can stop
     * it while it builds.
     */
    private Playlist expand(Playlist rawPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist expandedPlaylist = null;
        Context context = this;
        if (rawPlaylist != null && context != null)
        {
            Resources resources = context.getResources();
            if (resources != null)
            {
                // Stored in the field before expanding so a cancel arriving during the build
                // reaches this expander.
                expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                if (expander != null)
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = rawPlaylist.description;
                    expander.imageUrl = rawPlaylist.imageUrl;
                    expander.author = rawPlaylist.author;
                    expander.link = rawPlaylist.link;
                    expandedPlaylist = expander
                            .expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        Context context = this;
        if (playlist != null && context != null && fileName != null & !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so later cancel or destroy handling targets this saving
            // loader rather than the one left from loading.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(context, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
                catch (IOException ioEx)
                {
                    ioEx.printStackTrace();
                }
            }
        }

        // Reached on bad input or an IOException; the return after a successful save skips it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so another component calling readStatus sees the
                // new status before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a failure; filename and playlist id
        // are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so a receiver calling getCurrentPlaylist gets the playlist this
            // broadcast announces.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the raw playlist with the expanded one before receivers are notified.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }
}
