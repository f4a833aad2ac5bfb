/*
 * An IntentService that loads a playlist from a file, expands the current playlist from four
 * string-array resources, and saves a playlist to a file, handling one queued intent at a time on
 * its worker thread. Each outcome goes out as a local broadcast (loaded, not loaded, expanded,
 * saved or error) carrying the filename, playlist id or status name. A static current playlist is
 * shared with the rest of the app: a successful load or expand replaces it, while expand and save
 * read it, so they act on whatever the last load, expand or setCurrentPlaylist left there. Every
 * status change is mirrored into private shared preferences, which lets the static isX checks
 * answer from any context. Cancel intents are seen in onStartCommand on the main thread, where
 * they flag volatile fields that the worker checks after its loader or expander returns.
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

public class Audio543573_PlaylistManager
        extends IntentService
{
    /**
     * The action and broadcast names below begin with this string; the extra keys do not, because
     * they omit the Audio543573 segment.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.";
    }

    /**
     * creates an intent for loading a Playlist.
     *
     * @return the intent
     */
    static Intent createLoadIntent(Context               context,
                                   String                filename)
    {
        // The intent is explicit, naming this class, so it is handled by this service's
        // onHandleIntent; the filename is not checked here, and a null or empty one ends as
        // ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543573_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives a single service instance and is reachable through the static
     * accessors; it is written on the worker thread without synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that onDestroy reads on the main thread and the broadcasts
     * report; it starts as UNKNOWN for each instance, while the preference keeps the last value
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * check if the service is currently expanding
     *
     * @return true if currently expanding
     */
    static boolean isExpanding(ContextWrapper packageContext)
    {
        // Reads the persisted status rather than a field, so it needs no running service; it
        // reflects only the last status written.
        return loadStatus(packageContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * check if the service is currently loading or expanding
     *
     * @return true if currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper packageContext)
    {
        // Same persisted-status lookup as isExpanding, matched against two states.
        PlaylistStatus status = loadStatus(packageContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * check if the service is currently saving or expanding
     *
     * @return true if currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper packageContext)
    {
        // A save triggered by saveAfterExpanding moves the status from EXPANDED to SAVING, so this
        // stays true through that whole sequence.
        PlaylistStatus status = loadStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * set the current Playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        // The next EXPAND or SAVE intent acts on the value stored here.
        currentPlaylist = newPlaylist;
    }

    /**
     * get the current Playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * load status from saved prefs
     *
     * @return the saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus loadStatus(ContextWrapper packageContext)
    {
        // Stays UNKNOWN when the preference has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // retrieve the private shared preferences object
        SharedPreferences prefs = packageContext.
                getSharedPreferences(PREFS_NAME,
                        MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREF_NAME_STATUS))
            {
                // valueOf throws IllegalArgumentException for a string that is not an enum
                // constant name; saveStatus only ever stores value.name().
                String statusStr = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * save status to shared prefs
     *
     * @param prefName - name of the pref
     * @param value - status whose name is stored
     */
    private void saveStatus(String prefName, PlaylistStatus value)
    {
        // retrieve the private shared preferences object
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        // value must be non-null, since its name() is stored; commit writes synchronously, which
        // here runs on the worker thread or the caller's thread.
        if (prefs != null)
        {
            // store the status in the private shared preferences
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString(prefName, value.name());
                // write the changes to SharedPreferences
                prefEditor.commit();
            }
        }
    }

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set it stays true for this instance, so every later LOAD reports CANCELLED_LOADING and
     * every later EXPAND stops before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy may cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio543573_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio543573_PlaylistManager");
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
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // another job is still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Marks the loader CANCELLED; after load returns, onHandleIntent checks
                    // isCancelled and reports CANCELLED_LOADING even if a playlist was read.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation for
                // any loader or expander still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued, reaching the empty CANCEL branch of onHandleIntent if
        // the worker gets to it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // DO NOT cancel SAVING!
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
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
            // Status becomes LOADING first, so isLoadingOrExpanding is true for the whole load.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Intent newIntent;
                final String filename    = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0, which accepts any age.
                final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // broadcastError leaves out a null filename, so the error broadcast then carries
                // only the status.
                if (filename == null  ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING when the loader failed without throwing.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over success and overwrites a FRESH status; the expander
                    // test also covers an expander left from an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success and before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS tells receivers why, for example STALE when the file's
                        // timestamp is older than the max age, or LOADING when the loader reported
                        // failure without an exception.
                        newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Intent newIntent;
                Playlist expandedPlaylist = null;

                // Read once into a local, so a setCurrentPlaylist during the expansion does not
                // change what is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    Resources resources;

                    // An absent id reads as 0, which getStringArray cannot resolve, so it throws
                    // Resources.NotFoundException.
                    final int     filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int     titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int     descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String  filename              = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; with the flag true,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding    = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, so a cancel sent earlier in this
                    // instance skips the work entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null &&
                            (resources = getResources()) != null)
                    {
                        // expand the list
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            // The four arrays are handed to expand together, in this order: files,
                            // titles, descriptions, track types.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copied from the source so the expanded playlist keeps its
                            // description, author, image and link.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
                    // a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Runs after the expanded broadcast, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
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
                else
                {
                    // With no current playlist there is neither filename nor id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when the current
                // playlist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel was already acted on in onStartCommand; nothing is left to do on the
                // worker thread.
                ;
            }
        }
    }

    /**
     * The field is updated before the preference, so broadcasts built right after this call report
     * the new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_NAME_STATUS, newStatus);
    }

    /**
     * The status name is read at send time, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only for a fresh, successful, uncancelled load; every other outcome
     * returns null and is told apart by the status it sets.
     */
    private Playlist loadPlaylist(String  filename,
                                  long    maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long ts = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = ts - loader.timestamp;
                    // With the 86,400,000 ms default, a file stamped 2 hours earlier gives an age
                    // of 7,200,000 and is FRESH; a timestamp later than ts gives a negative age
                    // and is STALE.
                    if (maxAgeMillisecs <= 0  ||  (age >= 0 && age <= maxAgeMillisecs))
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
            catch (FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The new loader wrapping the playlist replaces the loader field, and onDestroy leaves it
     * running while the status is SAVING.
     */
    private void savePlaylist(Playlist   playlist,
                              String     filename)
    {
        boolean      success = false;
        if (playlist != null  &&  filename != null  &&  !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached after an IOException from save or when the playlist or filename is missing.
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Name of the private preferences file that holds the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager";

    /*
       ACTION_* are the actions for intents sent to the
       PlaylistManager IntentService
     */
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.CANCEL";

    /*
        EXTRA_* are extras passed with intents to the PlaylistManager IntentService
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
        ACTION_PLAYLIST_* and ACTION_ERROR are the actions of broadcast intents sent
        by the PlaylistManager IntentService
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.ERROR";

    /*
        EXTRA_* are the extras passed with broadcast intents sent
        by the PlaylistManager IntentService
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";

    /**
     * Key inside PREFS_NAME that both saveStatus and loadStatus use.
     */
    private final static String PREF_NAME_STATUS = "STATUS";

    /**
     * Used only when a LOAD intent carries no max-age extra.
     */
    private static final long  DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;        //  24 hours

}
