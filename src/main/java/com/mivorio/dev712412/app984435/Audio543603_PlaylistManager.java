/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in shared preferences under "STATUS", so other components can poll
 * progress through readStatus and the is... helpers. The loaded or expanded playlist is kept in a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist; EXPAND and
 * SAVE read that field, so they depend on an earlier LOAD or set. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander, and the worker
 * thread checks those flags when a step finishes.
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

public class Audio543603_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read and change the loader and expander on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and is shared with any caller in the
     * same process.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread, and read by the worker thread after a load
     * finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    public Audio543603_PlaylistManager() {
        super("Audio543603_PlaylistManager");
    }
    /**
     * A max age of 0 tells loadPlaylist to accept the stored file however old it is. An intent
     * without this extra gets a one day default (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.LOAD", null, context, Audio543603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's age
     * is within the limit; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load that throws nothing leaves the status at LOADING.
     * For example, with a max age of 86400000 and an age of 90000000, the status becomes STALE. A
     * negative age, meaning a timestamp in the future, is also treated as stale unless the limit
     * is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load runs, so the time spent reading is not counted toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(Audio543603_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(Audio543603_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxw.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctxw) {
        final PlaylistStatus status = readStatus(ctxw);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper ctxw) {
        final PlaylistStatus status = readStatus(ctxw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper ctxw) {
        final PlaylistStatus status = readStatus(ctxw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Matches the start of the action strings, with a trailing dot added to the preferences file
     * name. The extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, skips the loader and ends in ERROR_SAVING with
     * an error broadcast. An IOException from the loader also reaches that path. Only a save that
     * completes reports SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio543603_PlaylistManager.this, filename);
                    saved = true;
                } catch (IOException x) {
                    x.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    /**
     * Updates the field first, then writes the value with commit, which blocks until it is stored,
     * so a reader on another thread sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }
    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void persistStatus(final String name, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads the status field for its STATUS extra, so callers must call setStatus before this to
     * tell receivers what kind of failure happened.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is left running and is not cancelled on destroy.
        // The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Marks LOADING before checking the filename, so pollers see activity even when the
            // request is then rejected as ERROR_LOADING.
            if ("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after the load returns. Any of the three flags
                    // turns the result into CANCELLED_LOADING even when a playlist was read. This
                    // includes an expander from an earlier expansion that is still marked
                    // cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist gets the playlist named by the PLAYLIST_ID
                                // extra.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when nothing was loaded and nothing was cancelled. The
                            // STATUS extra carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the loader failed without throwing.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion builds a new playlist from the current one plus string arrays taken
                // from resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // A missing extra leaves the id at 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException out of
                    // onHandleIntent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                    // A null filename passes this empty-string check, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is given the old playlist's id, title, author,
                                // image, description and link. Only the track arrays come from
                                // resources.
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion takes priority over a built result. A
                    // null result without a cancel becomes ERROR_EXPANDING.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the old playlist, before currentPlaylist is
                        // replaced by the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save replaces EXPANDED with SAVING, followed by SAVED or
                        // ERROR_SAVING, so pollers see the final save status rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled. If nothing is
                // loaded yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so CANCEL takes effect
            // at once instead of waiting behind queued jobs. The intent is still passed to super
            // and queued afterwards, and onHandleIntent then does nothing with it.
            if ("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
