/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the path from the
 * intent action: LOAD goes through loadPlaylist, EXPAND rebuilds the static current playlist from
 * four string-array resources and may then call savePlaylist, and SAVE writes the current playlist
 * straight away. Every step records its progress through setStatus, which updates the volatile
 * field and the shared preferences, so the static isLoading/isSaving/isExpanding helpers can read
 * it from any context. A CANCEL intent is handled on the main thread in onStartCommand; it sets
 * the flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev712412.app984435;

import static com.mivorio.dev712412.app984435.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev712412.app984435.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app984435.Playlist.PlaylistLoader;
import com.mivorio.dev712412.app984435.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543608_PlaylistManager extends IntentService {
    /**
     * Shared by all instances of the service. It is replaced after a successful load or expand and
     * by setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Returned by getPrefsName. The status itself is stored under PREFS_NAME, which lacks the
     * trailing dot.
     */
    private static final String PREFSKEY = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * The name of this value goes into NOT_LOADED and ERROR broadcasts, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here sets it back to false, so once it is set it stays set for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * A new loader is created for each load and each save, so cancelling only reaches the most
     * recent one.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;

    public Audio543608_PlaylistManager() {
        super("Audio543608_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is,
     * because the age check is skipped when maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(final Context context, final String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543608_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MS, ((long) 0));
        return intent;
    }

    /**
     * Returns null, leaving the status unchanged (still LOADING), when the loader reports that it
     * was cancelled or failed. It also returns null when the file is missing, the read fails, or
     * the data is too old. The time is taken before the load. With a one-day max age and a
     * timestamp two hours old, delta is 7,200,000 ms, which is within 86,400,000, so the result is
     * FRESH. A timestamp in the future gives a negative delta and STALE unless the max age is 0 or
     * less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long delta = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (delta >= 0 && delta <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean isExpanding = readStatus(context) == EXPANDING;
        return isExpanding;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
        // a save.
        boolean isLoading = status == LOADING || status == EXPANDING;
        return isLoading;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isSaving = status == SAVING || status == EXPANDING;
        return isSaving;
    }

    public static String getPrefsName() {
        return PREFSKEY;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel can act on
     * work that is already running. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it matches no action.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the builder has its
                    // own cancel method.
                    loader.state = LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An active loader is left alone while saving, so a save that is under way is not marked
        // cancelled when the service shuts down.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a status before it returns, and the broadcasts read that status from the
     * field.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            Intent broadcastIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                // Null or empty filenames are rejected before any loader is created, and the error
                // broadcast then carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three sources of cancellation are checked: the service flag, the loader
                    // state, and a builder left over from an earlier EXPAND on this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // When the loader failed without an exception, the status sent here is
                            // still LOADING, because loadPlaylist sets none in that case.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expanding needs a playlist already published by a load or by setCurrentPlaylist;
                // without one the final else reports ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newList = null;
                    // Missing extras give resource id 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save after expanding. A null filename gets
                    // past this check and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titleRes = null;
                            String[] descriptionRes = null;
                            String[] trackTypeRes = null;
                            // The expander is built from the current playlist's id and title, and
                            // the lines below copy over its description, author, image and link.
                            this.builder = new PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                files = resources.getStringArray(filesResId);
                                titleRes = resources.getStringArray(titlesResId);
                                descriptionRes = resources.getStringArray(descriptionsResId);
                                trackTypeRes = resources.getStringArray(trackTypesResId);
                                this.builder.description = playlist.description;
                                this.builder.author = playlist.author;
                                this.builder.imageUrl = playlist.imageUrl;
                                this.builder.link = playlist.link;
                                newList = builder.expand(files, titleRes, descriptionRes, trackTypeRes).build();
                            }
                        }
                    }
                    // Cancellation is checked only after expand and build have returned, so a
                    // cancelled expansion still runs to that point before it is reported.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newList != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist switches to newList a few lines below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newList != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newList;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on this same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newList, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is reached in the queue, not
                // the one that was current when it was sent.
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and writes it. SAVED is set only after save returns
     * without an IOException, and the success broadcast follows.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first, then the preference, so broadcasts and the static readers report
     * the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes to storage synchronously, which is acceptable here because this runs on the
     * worker thread or during lifecycle callbacks.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * handle them being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the shared static playlist without synchronization. It may be replaced by the worker
     * while a caller is using it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
