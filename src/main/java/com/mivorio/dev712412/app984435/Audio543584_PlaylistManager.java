/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts. A cancel request is handled at once on the main
 * thread in onStartCommand by setting flags and cancelling the active loader or expander, which
 * the worker checks after its long-running steps. Load and expand put their result in the static
 * currentPlaylist, and expand and save then read their input from it, so a load must succeed
 * before the other two have anything to work on. Every status change is also written to private
 * SharedPreferences so other components can poll it through the static is... helpers.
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
 * To use this class, send an {@link Intent} such as:
 * 
 * <pre>
 * Intent playlistLoadIntent = Audio543584_PlaylistManager.createLoadIntent((Context) activity, filename);
 * if (playlistLoadIntent != null)
 * 	activity.startService(playlistLoadIntent);
 * </pre>
 * 
 * And then, in your activity, add a BroadcastReceiver to handle either
 * {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}
 * broadcasts. There are others like {@link #ACTION_PLAYLIST_EXPANDED},
 * {@link #ACTION_PLAYLIST_SAVED} and {@link #ACTION_ERROR} if you need to
 * update some UI elements. All intents that send broadcasts have extras that
 * contain the specific file names and playlist IDs related to the request as
 * well as a status enum in the case of not-loaded events:
 * 
 * <pre>
 * private BroadcastReceiver messageReceiver = new BroadcastReceiver()
 * {
 * 	\&#064;Override
 * 	public void onReceive(Context context, Intent intent)
 * 	{
 * 		
 * 		String action = intent.getAction();
 * 		if (action != null)
 * 		{
 * 			if (Audio543584_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action))
 * 				Log.d(&quot;&quot;, &quot;loaded &quot; + intent.getStringExtra(Audio543584_PlaylistManager.EXTRA_FILENAME));
 * 			
 * 			else if (Audio543584_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action))
 * 				Log.d(&quot;&quot;, &quot;not able to load &quot; + intent.getStringExtra(Audio543584_PlaylistManager.EXTRA_FILENAME) + &quot; with status &quot; + intent.getStringExtra(Audio543584_PlaylistManager.EXTRA_STATUS));
 * 		}
 * 	}
 * };</pre>
 * 
 * You can use the static method getCurrentPlaylist() to get the
 * {@link Playlist} for use with updating UI after receiving the
 * ACTION_PLAYLIST_LOADED broadcast.
 * 
 * The currently-loaded playlist is kept in a static field and stays loaded as
 * long as the process is alive.
 */
public class Audio543584_PlaylistManager extends IntentService
{

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
     * is never reset, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader was made last, by loadPlaylist or savePlaylist, so that a cancel or
     * onDestroy acts on the one currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.";

    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543584.PlaylistManager";

    private static final String SHARED_PREFS_NAME_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Shared by all instances for the life of the process; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio543584_PlaylistManager()
    {
        super("Audio543584_PlaylistManager");
    }

    @Override
    public void onCreate()
    {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        if (intent != null)
        {
            // Cancel is handled here rather than in onHandleIntent because the worker may be busy
            // with the request being cancelled; the intent is still passed on to the queue, where
            // it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {

        // The loader is not cancelled while a save is under way, so onDestroy does not interrupt a
        // file write. A running expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                // Only a loader that has not yet finished is marked cancelled; a finished one is
                // left as it is.
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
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
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;

                // Status must be set before broadcastError, since the broadcast carries the
                // current status name.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilli);

                // Checked after loading because a cancel can arrive while the load runs; any
                // cancel flag wins over a result, so a playlist that did load is reported as
                // CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    broadcastLoaded(playlist, filename);
                } else
                {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader reported failure.
                    Intent rIntent = new Intent();
                    rIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    rIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    rIntent.putExtra(EXTRA_STATUS, status.name());
                    rIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(rIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (unexpandedPlaylist != null)
                {
                    playlistId = unexpandedPlaylist.id;

                    // All four resource IDs must be supplied, because 0 is not a valid resource ID
                    // and getStringArray throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is turned off when the filename is empty; a missing filename still
                    // reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (playlistExpander != null)
                            {
                                // The four arrays are read from resources and handed to the
                                // expander together with the metadata of the loaded playlist.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.link = unexpandedPlaylist.link;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The expander can be cancelled from the main thread while expand runs, so this is
                // checked before any result is used.
                if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    
                    broadcastExpanded(playlist);

                    // The save uses the filename from the expand intent and sends its own SAVED or
                    // ERROR broadcast after the EXPANDED one.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // A cancel was already acted on in onStartCommand, so nothing is left to do when
                // it reaches the queue.
                ;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilli)
    {

        // Replaces any earlier loader, so later cancels reach this one.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load starts, so the age is measured against the
                // moment of the request.
                long thisFetch = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns null with the status left as LOADING; the caller tells a cancel apart
                // through its own cancel checks.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                if (maxAgeMilli > 0)
                {
                    // For example, with a limit of 86400000 and a file timestamp 90000000 ms
                    // earlier, the age exceeds the limit and the file is stale; a timestamp in the
                    // future gives a negative age and is also rejected.
                    long age = thisFetch - playlistLoader.timestamp;
                    if ((age < 0) || (age > maxAgeMilli))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // Only a fresh playlist reaches this call; stale, missing or failed loads return
                // before it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // The new loader takes the place of the field, so onDestroy sees it while the status
            // is SAVING and leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                // Success returns here; null or empty arguments and IOException both fall through
                // to the error report below.
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The error broadcast gets the filename, which may be null; broadcastError then leaves the
        // extra out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Playlist manager intents..

    /**
     * Broadcast action: successfully loaded a playlist into memory.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: failed to load a playlist into memory.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: successfully expanded a playlist in memory.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: successfully saved a playlist.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: failed to expand, save, load, or otherwise cancelled an
     * operation.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private void setStatus(PlaylistStatus newStatus)
    {

        // The field is set first, so an error broadcast sent right after reports the new status.
        status = newStatus;
        saveStatus(SHARED_PREFS_NAME_STATUS, status);
    }

    private void saveStatus(String preferenceId, PlaylistStatus status)
    {

        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString(preferenceId, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Broadcasts that a {@link Playlist} has been loaded into memory.
     * 
     * @param playlist is the playlist that was loaded.
     * @param filename is the name on the filesystem where the playlist was
     *            loaded from.
     */
    private void broadcastLoaded(Playlist playlist, String filename)
    {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist;
        // playlist must not be null because its id is read.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a {@link Playlist} has been expanded and is ready for
     * programmatic consumption.
     * 
     * @param playlist is the playlist that was expanded.
     */
    private void broadcastExpanded(Playlist playlist)
    {

        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the loaded one as current, so a later save writes the
            // expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {

        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell the failing operation apart by this status name, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service with the load action; the max age of 0 means a cached file of any
        // age is accepted.
        Intent rIntent = new Intent(ACTION_LOAD, null, context, Audio543584_PlaylistManager.class);
        rIntent.putExtra(EXTRA_FILENAME, filename);
        rIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return rIntent;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value last persisted by setStatus, which stays after the service stops; with
        // no stored value it returns UNKNOWN.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(SHARED_PREFS_NAME_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_NAME_STATUS,
                        PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {

        final PlaylistStatus status = getStatus(contextWrapper);
        // Based on the persisted status, so it is true only if EXPANDING was the last status
        // written.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {

        final PlaylistStatus status = getStatus(contextWrapper);
        // True while the last persisted status is LOADING or EXPANDING, so callers can avoid
        // starting a conflicting request.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {

        final PlaylistStatus status = getStatus(contextWrapper);
        // True while the last persisted status is SAVING or EXPANDING, so callers can avoid
        // starting a conflicting request.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {

        // Replaces the shared playlist that expand and save read, without sending any broadcast.
        currentPlaylist = playlist;
    }
}
