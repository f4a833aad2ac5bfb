/*
 * Runs playlist jobs one request at a time on an IntentService worker thread: loading a playlist
 * file, expanding a loaded playlist from string-array resources, and saving it. Each outcome is
 * reported through local broadcasts. Every phase change goes through setStatus, which keeps the
 * status in a field and also in private SharedPreferences, so the static helpers can query the
 * phase from any ContextWrapper without a service instance. The current playlist lives in a static
 * field that load fills, expand reads and replaces, and save writes out, so expand and save need a
 * prior successful load. Cancel requests bypass the queue in onStartCommand and set flags that the
 * worker checks after each step.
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

public class Audio543617_PlaylistManager extends IntentService {
    /**
     * The ACTION_ and BROADCAST_ strings start with the prefix that getPackagePrefix returns; the
     * EXTRA_ keys below use a shorter prefix without it.
     */
    static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.CANCEL";

    static final String BROADCAST_LOADED = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager";

    /**
     * Replaced by each load and save, and read from the main thread by onDestroy and
     * onStartCommand while the worker may be using it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared, so once it is true every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives individual service instances and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543617_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough; otherwise it returns null and records why in the status. If the loader is
     * cancelled or fails without an exception, no status is set here, so the status stays LOADING.
     * Example: timestamp 10,000, now 20,000 and maxAge 5,000 give an age of 10,000, which is over
     * the limit, so the result is STALE. A timestamp later than now gives a negative age, which is
     * also STALE whenever maxAge is positive.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        playlistIo = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistIo != null) {
            PlaylistStatus stat = null;
            try {
                // Captured before the load so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistIo.load(this, fileName);

                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long age = now - playlistIo.timestamp;
                    if (maxAge <= 0L
                        || (age >= 0L && age <= maxAge)) {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        stat = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            if (stat != null) {
                setStatus(stat);
            }
        }
        return playlist;
    }

    public Audio543617_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio543617_PlaylistManager");
    }

    /**
     * Reads the status that persistStatus wrote with name(). It returns UNKNOWN when nothing has
     * been stored yet. Enum valueOf throws on text that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        int mode = Context.MODE_PRIVATE;
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, mode);
        if (sp != null && sp.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.";
    }
    static void setLoadedPlaylist(Playlist playList) {
        loadedPlaylist = playList;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two after it read the persisted status rather than the field, so they
     * also work from components that hold no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = Audio543617_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = Audio543617_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = Audio543617_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; the manager must exist before any handler
        // sends one.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running is marked cancelled unless a save is in progress, so a
        // save that has started is not cut short by destruction.
        if (status != PlaylistStatus.SAVING
            && playlistIo != null
            && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms (one day) applies only when the sender omits the extra.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000 * (long)60 * (long)60 * (long)24);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Shadows the static field of the same name, so the static one is assigned below by
            // its qualified name.
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Checked after the load because a cancel arrives on the main thread and may land
            // while the load is running.
            if (cancelled
                || (playlistIo != null && playlistIo.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers can fetch the playlist
                    // through getLoadedPlaylist when they handle it.
                    Audio543617_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed without an exception.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist loadedPlaylist = Audio543617_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            Resources resources;
            // Kept in a local so the cancel and error broadcasts below still carry the id of the
            // playlist being expanded.
            String playListId = loadedPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = true;
            // Saving is skipped for an empty file name or when the flag is false or absent. A null
            // name still passes here, and savePlaylist then reports ERROR_SAVING.
            if ("".equals(fileName)
                || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = false;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null
                && ((resources = getResources()) != null)) {
                // The expander starts from the loaded playlist's id and title, and the metadata is
                // copied onto it before expanding, so the result keeps those fields.
                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                if (playlistExpander != null) {
                    // The four arrays come from the resource ids in the intent, which default to 0
                    // when missing.
                    final String[] filePatterns = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] tags = resources.getStringArray(trackTypesResId);

                    playlistExpander.description = loadedPlaylist.description;
                    playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                    playlistExpander.link = loadedPlaylist.link;
                    playlistExpander.author = loadedPlaylist.author;
                    expandedPlaylist =
                            playlistExpander.expand(filePatterns, titles, descriptions, tags)
                            .build();
                }
            }

            // The expander's own cancel flag is checked first, so a cancel that arrives during
            // expand wins over a built result.
            if (playlistExpander != null
                && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playListId);
                return;
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast, so later
                    // saves and getLoadedPlaylist callers see the expanded version.
                    Audio543617_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playListId);
                return;
            }
            // Only reached when expansion succeeded, because every other branch above returns.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is held statically. If none was loaded or the name is empty,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as soon as each intent arrives, unlike onHandleIntent, whose queued
     * intents run one by one on the worker. That is why cancelling happens here and can interrupt
     * a job in progress. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy and its cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each caller sets the status before any error broadcast, because broadcastError reads this
     * field for its status extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Always ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast. The
     * error path covers a null playlist, a null or empty name, and an IOException from the write.
     */
    private void savePlaylist(Playlist playList, String fileName) {
        boolean success = false;
        if (playList != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistIo with a loader wrapping the playlist to be written; onDestroy
            // sees the SAVING status and leaves it alone.
            playlistIo = new Playlist.PlaylistLoader(playList);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
    }

    /**
     * The saved broadcast carries only the file name, not a playlist id.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final int mode = Context.MODE_PRIVATE;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, mode);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously and mostly runs on the worker thread, so the stored
                // value is in place before the matching broadcast goes out.
                ed.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when they are non-null, so receivers
     * must handle either being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
