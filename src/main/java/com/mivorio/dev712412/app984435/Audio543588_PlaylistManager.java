/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * started by an intent carrying an action string and extras. Every job records its progress
 * through setStatus, which updates a volatile field and commits the value to private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Outcomes go out as local broadcasts. A loaded or expanded playlist is held in a static field:
 * expand reads it and replaces it with the expanded result, and save writes it to a file.
 * ACTION_CANCEL is caught in onStartCommand before it is queued; it cancels the current loader and
 * expander and sets a flag that the worker checks after loading and before expanding.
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
 *  An IntentService.  Actions can be performed by sending
 *  commands via intents.
 */
public class Audio543588_PlaylistManager extends IntentService {

    // Actions.
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.action.CANCEL";

    // Action parameters/extra values.
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    /**
     * Only a positive value enables the staleness check in loadPlaylist. createLoadIntent passes
     * 0, so loads started through it never report STALE. When the extra is absent, onHandleIntent
     * uses one day instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Service status from ACTION_* commands.
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    /**
     * Carried by the loaded, expanded and error broadcasts whenever a playlist id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";

    // Saved state.
    public static final String STATUS = "STATUS";
    /**
     * Names the preferences file whose single key, STATUS, is written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager";

    // Broadcast events.
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.broadcast.ERROR";

    /** Prefix. */
    public static String getPrefix() {
        // The prefix is shared by the action names, the broadcast names and PREFS_NAME, but not by
        // the extra keys, which lack the Audio543588 segment.
        return "com.mivorio.dev712412.app984435.Audio543588.PlaylistManager.";
    }

    /** ACTION_LOAD intent factory. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        // The intent is explicit, naming this class, so it reaches this service directly.
        intent = new Intent(ACTION_LOAD, null, context, Audio543588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Status. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been committed yet. Stored values always come from
        // name(), so valueOf maps them back to the same constant.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the last committed status, so a status written by an earlier instance of the
        // service is still seen here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Loaded playlist. */
    private static Playlist loadedPlaylist = null;
    /**
     * A single shared slot. broadcastPlaylistLoaded and broadcastPlaylistExpanded fill it, and the
     * expand and save actions read it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio543588_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    // Instance fields.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save and is replaced for each one. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL, and it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio543588_PlaylistManager() {
        super("Audio543588_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this instance, so it must exist before the first intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its loader is left alone so the write is not interrupted. The
        // expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Receives intents to perform actions.
     *
     * @param intent Action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load.
                setStatus(PlaylistStatus.LOADING);
                Playlist newLoadedPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 60·60·24·1000 gives 86,400,000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                // A null or empty filename skips loading. It sets ERROR_LOADING, and the broadcast
                // omits the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    newLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals wins over the result: the service flag, the
                    // loader, or an expander left from an earlier expand. When the playlist is
                    // null but nothing was cancelled, the not-loaded broadcast carries whatever
                    // status loadPlaylist set, such as STALE or NOT_FOUND.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (newLoadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, newLoadedPlaylist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist src = Audio543588_PlaylistManager.getLoadedPlaylist();
                Playlist dest = null;
                if (src != null) {
                    String playlistId = src.id;
                    // Each of the four resource IDs names a string array, and they are passed to
                    // expand in this fixed order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it, so the
                    // expand succeeds and is followed by ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else {
                        if (src != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(src.id, src.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId),
                                            descriptions = res.getStringArray(descriptionsResId), trackTypes = res.getStringArray(trackTypesResId);
                                    // The source description, author, image and link are copied onto the
                                    // expander before expand runs.
                                    expander.description = src.description;
                                    expander.author = src.author;
                                    expander.imageUrl = src.imageUrl;
                                    expander.link = src.link;
                                    // The source metadata is copied onto the expander before
                                    // expand runs. build() then yields the new playlist, which
                                    // keeps the source id and title.
                                    dest = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled during expand wins over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (dest != null) {
                        // Order matters here. The status is set first, then AudioService is told
                        // about the source, then the broadcast swaps the shared playlist to dest.
                        // Only after that is dest optionally saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(src);
                        broadcastPlaylistExpanded(src, dest);
                        if (saveAfterExpanding) savePlaylist(dest, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared. savePlaylist reports an error when
                // it is null.
                savePlaylist(Audio543588_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /** Broadcasting. */
    private void broadcastPlaylistExpanded(Playlist src, Playlist dest) {
        // The expanded playlist becomes the shared one before the broadcast is sent, so any
        // receiver that calls getLoadedPlaylist sees dest.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (dest != null) {
            Audio543588_PlaylistManager.setLoadedPlaylist(dest);
            intent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
        }
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A null playlist sends nothing. The load action only calls this with a non-null playlist.
        if (playlist != null) {
            Audio543588_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status at send time. For example, a file older than the maximum age carries
        // STALE here.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /** Client methods. */
    private void setStatus(PlaylistStatus status) {
        // The field is written first for this instance's own reads, then saveStatus commits the
        // value for readStatus callers.
        this.status = status;
        saveStatus(STATUS, status);
    }
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is sampled before the load, then compared with the timestamp stored in
                // the file. For example, with a maxAgeMillis of 86,400,000, a file stamped
                // 90,000,000 ms earlier is STALE and yields null. A future timestamp gives a
                // negative age and is also STALE.
                long actualMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged, still
                // LOADING, unless the caller's cancel checks overwrite it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = actualMillis - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This must be caught before IOException, which it extends, so that a missing file
                // maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist, and replacing playlistStore makes it the target
            // of any cancel that arrives. onDestroy skips it while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Every failed path ends here: null playlist, null or empty filename, or an IOException
        // during save. Each sets ERROR_SAVING and broadcasts the filename when it is non-null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives, then queues the intent as usual.
     *
     * @param intent The intent that has the payload.
     * @param flags Start flags.
     * @param startId Start request ID.
     *
     * @return The value returned by IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy on the worker, so a
        // cancel takes effect at once rather than waiting in the queue. The intent is still passed
        // to super, and the ACTION_CANCEL branch in onHandleIntent does nothing.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /** Saved state methods. */
    private void saveStatus(String name, PlaylistStatus value) {
        // commit writes synchronously, so a readStatus call that follows setStatus sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }
}
