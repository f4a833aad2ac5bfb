/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in the same app through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can answer from any ContextWrapper without a service instance. A loaded or
 * expanded playlist is kept in a static field, and expand and save act on whatever that field
 * holds, so a successful load or a setCurrentPlaylist call must come first. Cancel requests are
 * caught in onStartCommand on the main thread, where they set a flag and cancel the active loader
 * or expander while the worker is still busy.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543564_PlaylistManager extends IntentService {
    /**
     * onHandleIntent matches these action strings, except CANCEL, which onStartCommand intercepts
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast also carries CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry
     * EXTRA_STATUS, and ERROR adds the filename or playlist id only when they are non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager.broadcast.ERROR";

    /**
     * Holds a PlaylistStatus constant name, so receivers can map it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expand reads these resource ids with a default of 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The SharedPreferences file that stores the last status under PREFS_STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543564.PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because setStatus writes it on the worker thread, while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any single service instance and can be read and set through
     * the package accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Both fields hold the job in progress, so cancel and destroy can reach it from the main
     * thread. Each load and each save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel request. Load checks it after loading, and expand checks
     * it before expanding.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they reflect the last value
     * written even after the service is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Audio543564_PlaylistManager() {
        super("Audio543564_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a cached playlist of any age. The one-day default
     * applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context parent, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, parent, Audio543564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered in this
        // app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the SAVING check leaves a save's loader alone while a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the filename is checked, so observers see LOADING for
                // the whole attempt.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns non-null only for a FRESH playlist. If the loader is
                    // cancelled or fails without throwing, it returns null and the status stays
                    // LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation sources overrides the result: it is discarded
                    // and CANCELLED_LOADING is reported. The expander check also covers an
                    // expander cancelled earlier on this same instance.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending, so receivers can fetch it
                            // with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell the reasons apart.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The pre-expansion playlist is kept for AudioService, and its id is kept for
                // error broadcasts after playlist is reassigned.
                Playlist original = playlist;
                String playlistId = playlist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set. savePlaylist then rejects
                // it with ERROR_SAVING.
                boolean expandAndSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The flag is checked only before expanding. A cancel during expansion is caught
                // below through expander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is seeded with the source id, title and metadata. expand
                        // then takes the four string arrays named by the resource ids in the
                        // extras, and build produces a new Playlist that replaces the local
                        // variable.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel during expansion wins even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // AudioService gets the original playlist. The static field then switches to
                    // the expanded one, the broadcast is sent, and the optional save runs.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (expandAndSave)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is the current playlist. savePlaylist handles a null playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field and the persisted value together. commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Age is measured from a time taken before the load, against loader.timestamp. Example: with
     * maxAge 86400000 and a timestamp 7200000 ms before now, the age is 7200000, giving FRESH. A
     * timestamp later than now gives a negative age and STALE, and a maxAge of 0 or less accepts
     * any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(Audio543564_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(Audio543564_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists. A STALE result
                        // returns null.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Validates first, then wraps the playlist in a new loader stored in the shared field, so
     * onDestroy sees SAVING and leaves it running. On success it sets SAVED and broadcasts, and on
     * IOException it sets ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(Audio543564_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so every caller sets the failure status before calling this. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
