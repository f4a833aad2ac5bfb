/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each status change is also stored in shared preferences, so
 * other components can poll it with readStatus. onHandleIntent picks the work by the intent's
 * action. A successful load or expand publishes its result in the static sharedPlaylist; expand
 * reads that playlist as its source and save writes it to a file. Cancel requests are handled in
 * onStartCommand on the main thread, which sets the volatile flag and cancels the current loader
 * or expander that the worker thread checks later.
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

public class Audio543623_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * to cancel them, while onHandleIntent on the worker thread replaces them; each load or save
     * creates a fresh loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it survives between service instances; it is written by a successful load or
     * expand and by setSharedPlaylist, read as the source by ACTION_EXPAND and written to a file
     * by ACTION_SAVE.
     */
    private static Playlist sharedPlaylist;

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
     * so callers must call setStatus before sending those broadcasts.
     */
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand on the main thread, then checked on the worker
     * thread after a load and before an expand.
     */
    private volatile boolean        cancelled;

    private LocalBroadcastManager localBroadcastManager;


    static final String ACTION_LOAD   = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE   = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREF_FILE = "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager";

    private static final String PREF_STATUS   = "STATUS";


    public Audio543623_PlaylistManager()
    {
        super("Audio543623_PlaylistManager");
    }


    /**
     * Sets the max age to 0, and loadPlaylist skips the age check when the max age is 0, so a
     * saved playlist of any age is accepted; the one-day default in onHandleIntent applies only
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio543623_PlaylistManager.ACTION_LOAD, null, context, Audio543623_PlaylistManager.class);

        intent.putExtra(Audio543623_PlaylistManager.EXTRA_FILENAME        , filename);
        intent.putExtra(Audio543623_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the playlist, or null when the load was cancelled, reported failure, was stale,
     * found no file or hit an I/O error; only the last three cases set a status here. The current
     * time is read before the load starts and compared with the timestamp stored in the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                //  Get the current time
                long currentMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    //  See how many millisecs have passed since the playlist was saved
                    long millisSinceLoaded = currentMillis - playlistLoader.timestamp;
                    // A max age of 0 or less turns the age check off. Example: with a max age of
                    // 86,400,000 ms (one day) and a playlist saved 90,000,000 ms ago, the status
                    // becomes STALE and null is returned; a negative age, meaning a timestamp
                    // later than the clock, is also stale.
                    if (maxAgeMillis > 0)
                    {
                        if (millisSinceLoaded < 0 || millisSinceLoaded > maxAgeMillis)
                        {
                            //  It's been too long since the playlist was saved, so it's considered stale
                            setStatus(PlaylistStatus.STALE);
                            //  Return a null playlist
                            return playlist;
                        }
                    }

                    playlist = playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent publishes it as
                    // sharedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException; Java rejects a subclass catch placed after its
                // superclass.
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


    //  The following code is used to make the status readable from Activity classes

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when the key has never been written, for example before this service
        // first ran.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio543623_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(Audio543623_PlaylistManager.PREF_STATUS))
            {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; the values stored here come from status.name() in saveStatus.
                returnStatus = PlaylistStatus.valueOf(sharedPreferences.getString(Audio543623_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return returnStatus;
    }

    public static String getPrefix()
    {
        // This is the prefix of the action, broadcast and preference-file strings above; the
        // EXTRA_ keys use a different prefix.
        return "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.";
    }


    static void setSharedPlaylist(Playlist playlist)
    {
        Audio543623_PlaylistManager.sharedPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input is reported as ERROR_SAVING with an error broadcast, and nothing is
        // written to disk.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the save-after-expand path arrives with status EXPANDED, not
        // SAVING.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
            try
            {
                //  Write the playlist to the file
                playlistLoader.save(this, filename);

                // SAVED is set only after save returns without throwing, and the saved broadcast
                // follows it.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // Every status change goes through here, so the in-memory field and the persisted
        // preference are updated together.
        this.status = status;
        //  Save status in shared preferences so it can be accessed by Activity classes
        saveStatus(Audio543623_PlaylistManager.PREF_STATUS, status);
    }

    private void saveStatus(String statusId, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(Audio543623_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(statusId, status.name());
                // commit writes synchronously on the calling worker thread; its boolean result is
                // not checked.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio543623_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries whatever status was set last, so the caller's setStatus decides which error kind
        // the receiver sees.
        broadcastIntent.putExtra(Audio543623_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Audio543623_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Audio543623_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // localBroadcastManager is assigned in onCreate, so these senders only work after onCreate
        // has run; the broadcasts stay within the app's process.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio543623_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Audio543623_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    //  The following methods can be called by Activity classes to access the status and the shared playlist

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the instance field, so any component with a
        // context can call this without a reference to the service.
        PlaylistStatus status = Audio543623_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio543623_PlaylistManager.readStatus(context);

        // LOADING is set on entry to a load; it stays if the loader reports failure without
        // throwing, because loadPlaylist then sets no other status.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio543623_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist()
    {
        // Returns the shared instance itself, so changes by the caller affect later expand and
        // save requests.
        return sharedPlaylist;
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  The following methods comprise the IntentService lifecycle

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left running so an in-progress write is not marked
        // cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Guard against a null intent before reading its action.
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename     = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24*60*60*1000 = 86,400,000 ms is used only when the extra is missing.
            long         maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel can arrive on the main thread during the load, so this check runs after
            // loadPlaylist returns; it covers the flag, the loader and the expander field.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist here means stale, not found, an I/O error or a loader-reported
            // failure; the STATUS extra lets receivers tell these apart.
            if (playlist == null)
            {
                //  The playlist could not be loaded, e.g. because it is missing or stale
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                //  Notify any interested Activity that the new playlist has been loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Published before the broadcast, so a receiver that calls getSharedPlaylist sees
                // the new playlist.
                sharedPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // A local copy, so a setSharedPlaylist call during the expand cannot change the source
            // playlist halfway through.
            Playlist sourcePlaylist = sharedPlaylist;
            if (sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;

                Resources resources            = getResources();
                // Each resource ID falls back to 0 when its extra is missing; getStringArray below
                // is called with these IDs as given.
                int       filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int       titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int       descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int       trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String    filename             = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean   saveAfter            = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This early check avoids reading the resource arrays and building a playlist when
                // a cancel has already arrived.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                //  The sourcePlaylist must be non-null here, but just in case we check again
                else if (sourcePlaylist != null && resources != null)
                {
                    // The expander copies the id, title, author, description, link and image URL
                    // from the source playlist; the tracks come from the resource arrays.
                    this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (this.playlistExpander != null)
                    {
                        String[] files        = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        this.playlistExpander.author        = sourcePlaylist.author;
                        this.playlistExpander.description   = sourcePlaylist.description;
                        this.playlistExpander.link         = sourcePlaylist.link;
                        this.playlistExpander.imageUrl     = sourcePlaylist.imageUrl;

                        // The four arrays are passed in the same order, and build produces the new
                        // playlist that the checks below test.
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after building, since cancel() from the main thread can land while
                // expand runs.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    // The playlistId captured earlier identifies which playlist was abandoned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // AudioService is given the source playlist, not the expanded one that becomes
                    // sharedPlaylist below.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    //  Notify any interested Activity that the new playlist has been expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the shared playlist means a later ACTION_SAVE writes the expanded
                    // version.
                    sharedPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfter)
                    {
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expanded broadcast first and the saved or error broadcast second.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    //  Expanding is done, but playlist is null, so report back to Activity with the original playlist id
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The source id tells the receiver which playlist failed to expand.
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                //  No sharedPlaylist was given, so report back to Activity with a null playlist id
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There was no source playlist, so there is no playlist id to report.
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(Audio543623_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            //  Nothing to do here
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent processes queued
            // intents one at a time; a cancel waiting in that queue would only arrive after the
            // running load or expand had finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf asks the system to destroy the service, which runs onDestroy and its
                // cancellation checks.
                stopSelf();
            }
        }

        // The parent queues every intent for onHandleIntent, including the cancel intent, which
        // then reaches the empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }


    //  The following statics are the PlaylistManager's extras, which can be passed in either
    //  a command intent or a broadcast intent.

    //  ACTION_LOAD     accepts FILENAME and MAX_AGE_MILLISECS
    //  ACTION_EXPAND   accepts FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID and optionally FILENAME and SAVE_AFTER_EXPANDING
    //  ACTION_SAVE     accepts FILENAME

    //  BROADCAST_PLAYLIST_LOADED      returns PLAYLIST_ID and FILENAME
    //  BROADCAST_PLAYLIST_NOT_LOADED  returns STATUS and FILENAME
    //  BROADCAST_PLAYLIST_EXPANDED    returns PLAYLIST_ID
    //  BROADCAST_PLAYLIST_SAVED       returns FILENAME
    //  BROADCAST_ERROR                returns STATUS and optionally FILENAME and PLAYLIST_ID

    static final String EXTRA_STATUS               = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    /**
     * These keys use the prefix without the Audio543623 segment, unlike getPrefix and the action
     * strings, so senders and receivers must use these constants rather than building keys from
     * getPrefix.
     */
    static final String EXTRA_FILENAME             = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
