/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the instance field and in a private SharedPreferences file, so other components can read the
 * last status through the static helpers without binding to the service. The last loaded or
 * expanded playlist is held in a static field that expand and save requests work on, so a load or
 * setCurrentPlaylist must come first. A cancel request is acted on in onStartCommand, ahead of the
 * job queue, by flagging the live loader or expander.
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

public class Audio543596_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and getKeyPrefix exposes it to code
     * outside the class.
     */
    private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.";
    public static String getKeyPrefix() { return PREFIX; }

    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543596.PlaylistManager";
    /**
     * Extra keys use their own prefix, which lacks the Audio543596 segment that PREFIX has.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager.";

    private static final String ACTION_LOAD         = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND       = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE         = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL       = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; createLoadIntent sends 0,
     * and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_STATUS_KEY    = "STATUS";

    /**
     * Static, so it outlives one service instance; broadcastLoaded and broadcastExpanded replace
     * it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist;


    private LocalBroadcastManager broadcastManager;

    /**
     * Read by the broadcast helpers to fill EXTRA_STATUS and by onDestroy to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written from onStartCommand and onDestroy on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio543596_PlaylistManager() {
        super("Audio543596_PlaylistManager");
    }

    /**
     * Keeps the in-memory copy and the preferences copy in step, so getStatus called from another
     * component sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * commit() writes synchronously, so the stored name is in place before the next broadcast goes
     * out; the enum name is stored, not its ordinal.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
                = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored, and otherwise rebuilds the enum from its
     * stored name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Creates an intent that loads the given playlist file, without a maximum age.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playListFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because onHandleIntent would only reach it after the running job
     * ends; the intent still goes to super and is queued, where no branch of onHandleIntent
     * matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 24*60*60*1000 = 86,400,000 ms, one day; intents
                // from createLoadIntent carry 0, which skips the check.
                long maxAge
                        = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty name is reported as ERROR_LOADING without creating a loader.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    Playlist list = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation wins over the result: a cancel that arrived while the file was
                    // loading yields CANCELLED_LOADING even when a list came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (list != null) {
                        broadcastLoaded(playlistFileName, list);
                    }
                    else {
                        // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcastNotLoaded(playlistFileName);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static into a local so a setCurrentPlaylist call during the expansion
                // cannot swap the list being expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playListFileName = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // Saving follows only when the flag is set and the name is not empty;
                    // savePlaylist then also rejects a null name and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpansion = !"".equals(playListFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts ends the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand the list:
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                // The four arrays are read by resource id, with 0 as the default
                                // for each id.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata so the built playlist
                                // keeps it alongside the new tracks.
                                this.expander.description = playlistToExpand.description;
                                this.expander.author = playlistToExpand.author;
                                this.expander.link = playlistToExpand.link;
                                this.expander.imageUrl = playlistToExpand.imageUrl;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is reported as CANCELLED_EXPANDING even when a
                    // playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }


                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast below stores and announces the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        // broadcastExpanded makes the expanded list current, so a later
                        // ACTION_SAVE writes the new tracks too.
                        broadcastExpanded(expandedPlaylist);

                        // Playlist expanded, save it with the new tracks if requested:
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(expandedPlaylist, playListFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist: the error goes out with neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static holds when the job runs, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                String playListFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, playListFileName);
            }
        }
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver built by savePlaylist, so the status
        // check keeps onDestroy from cancelling a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader
                .isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also true during EXPANDING, and isSaving below likewise counts EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The file's age is now minus the loader's timestamp: with maxAge 86,400,000 and a timestamp
     * 90,000,000 ms old, age exceeds maxAge and the result is STALE with null; a timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        // Stored in the field before loading so that a cancel from onStartCommand or onDestroy can
        // reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long stamp = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A cancelled or failed loader falls through to return null and leaves the status
                // as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = stamp - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist loadedList = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the list before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(loadedList);
                    return loadedList;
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
        return null;
    }

    /**
     * A null playlist or a null or empty name skips the save and is reported as ERROR_SAVING with
     * an error broadcast; an IOException while writing ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader and kept in the loader field, which onDestroy
            // checks together with the SAVING status.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Broadcast intent to signal that the playlist was loaded, with the playlist's id (if non-null).
     * Broadcast name PLAYLIST_LOADED.  Put file name in extra EXTRA_FILENAME.
     * @see Playlist
     * @param list the loaded playlist.
     * @param epubFileName the name of the loaded playlist's file.
     */
    private void broadcastLoaded(String epubFileName, Playlist list) {
        if (list != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is replaced before sending, so receivers that call getCurrentPlaylist get
            // the new list.
            setCurrentPlaylist(list);
            intent.putExtra(EXTRA_FILENAME, epubFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist list) {
        if (list != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded list replaces the current one before receivers are told, as in
            // broadcastLoaded.
            setCurrentPlaylist(list);
            intent.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String epubFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, epubFileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status passed along tells receivers why nothing was loaded, such as NOT_FOUND or STALE.
     */
    private void broadcastNotLoaded(String epubFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the status (e.g. a file not found error):
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, epubFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS is always set; the file name and playlist id are added only when not null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String epubFileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (epubFileName != null) {
            intent.putExtra(EXTRA_FILENAME, epubFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
