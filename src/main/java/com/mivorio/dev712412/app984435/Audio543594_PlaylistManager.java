/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources on top of the current one, and SAVE writes the
 * current playlist to a file. Every step records a PlaylistStatus both in a field and in shared
 * preferences, and reports its outcome as a local broadcast. The static currentPlaylist is the
 * state shared with other components; this service replaces it only after a successful load or
 * expand. CANCEL is handled on the main thread in onStartCommand by setting volatile flags that
 * the worker checks after each long step.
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

public class Audio543594_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this instance, since an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus; broadcastError reads it, so callers set the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing in this class sets this back to false, so after a CANCEL every later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage;
     * otherwise the playlist is wrapped in a loader whose save writes it, moving the status from
     * SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step so the static readers, which only have a
     * context, see the same value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored value, so they report the last recorded step even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent built
     * without this extra gets the 86400000 ms default instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.LOAD", null,
                context, Audio543594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The name passed to super is used for the worker thread.
     */
    public Audio543594_PlaylistManager() {
        super("Audio543594_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and the framework calls onCreate before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress, so an interrupted save is
        // left to finish its write; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.CANCEL".equals(action)) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports it for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if the service flag, the loader or the expander
                    // reports cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries the reason: NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing, since loadPlaylist sets no status in that case.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached even when the load succeeded; currentPlaylist is kept, although
                        // loadPlaylist may already have passed the playlist to
                        // AudioService.onPlaylistLoaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs an existing current playlist as its base; its id, title, author,
                // image URL, description and link are copied onto the expander.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String playlistId = current.id;
                    // A missing resource id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving; with the flag set and no FILENAME
                    // extra, filename is null, passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    // A CANCEL that arrived before expansion starts returns here without creating
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.description = current.description;
                                expander.link = current.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before success, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist, and currentPlaylist
                    // is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was current before expansion,
                        // since currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the loader finished without cancellation or failure and the file is
     * fresh enough; for example, with the default 86400000 ms and a timestamp 1000 ms before now,
     * lastAge is 1000 and the playlist is FRESH, while a timestamp after now gives a negative age
     * and STALE unless maxAgeMillisecs is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            // now is taken before loading, so the time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastAge = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (lastAge >= 0 && lastAge <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra comes from the field, and FILENAME and PLAYLIST_ID are omitted when null,
     * so receivers must check whether they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Matches the start of this class's action and broadcast names, but not the extra keys, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist, which becomes the base for the next EXPAND and the source for
     * SAVE; no status is stored and no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
