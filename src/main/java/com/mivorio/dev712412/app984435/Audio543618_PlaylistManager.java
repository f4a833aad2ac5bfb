/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send action intents: onHandleIntent
 * hands LOAD to loadPlaylist, builds EXPAND results with a Playlist.PlaylistExpander fed from
 * string-array resources, and hands SAVE to savePlaylist. The current playlist is held in a static
 * field shared with the static accessors, so other components in the process can read it. Every
 * status change goes both to a volatile field and to SharedPreferences, which lets the static
 * status queries answer without a service instance. A CANCEL intent is acted on in onStartCommand
 * on the main thread, so it can reach work already running on the worker.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543618_PlaylistManager extends IntentService {

    /**
     * putStatus and the static getStatus must use this same file name and key, or the queries fall
     * back to UNKNOWN.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543618.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status, copied into error and not-loaded broadcasts; volatile
     * because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Input for EXPAND and SAVE; set by a successful LOAD or EXPAND or by setLoadedPlaylist. When
     * null, EXPAND ends in ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    private static Playlist sLoadedPlaylist;

    /**
     * The helpers at work are kept in fields so onStartCommand and onDestroy, running on the main
     * thread, can mark them cancelled; volatile makes those writes visible to the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD on the same
     * instance ends in CANCELLED_LOADING and every later EXPAND in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Stays null until onCreate, which the framework runs before any intent reaches this service;
     * every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio543618_PlaylistManager() {
        super("Audio543618_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
     * accepts a saved playlist of any age; a LOAD intent without this extra gets the default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent =
                new Intent("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.LOAD", null, context, Audio543618_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the age check
     * passes; otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING after a cancel or a failure without an exception. Example:
     * now 10000, timestamp 4000, max age 5000 gives age 6000 > 5000, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started; a
                // timestamp later than now gives a negative age, which also counts as STALE when
                // the check is on.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean result = loader.isCancelled();
                if (!result && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // sLoadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for NOT_FOUND to be reported apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none was ever written; a stored string
     * that names no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String statusValue = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(statusValue);
        }

        return rval;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        sLoadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only success returns early after the SAVED broadcast. The loader field now
     * holds the save loader, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written first and the preferences are written synchronously, so a static query
     * after this returns sees the new value. Callers set the status before broadcasting because
     * broadcastError copies it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers have to check whether
     * each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks the worker until the write finishes; its result is ignored.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }

    /**
     * These checks read the persisted value, not the field, so any component in the process can
     * call them; the value stays LOADING, EXPANDING or SAVING until a later status is written.
     */
    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == getStatus(c);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, so a save that is under way is never flagged as cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always
                // passes 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so a receiver calling getLoadedPlaylist
                            // gets this playlist.
                            sLoadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason loadPlaylist left in status, such as STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename is null or empty; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sLoadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;

                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no resource, so callers
                    // must supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a true flag without a
                    // filename still reaches savePlaylist and ends in ERROR_SAVING; an empty
                    // filename turns the save off.
                    boolean saveAfterExpand = (!"".equals(filename))
                            && intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Read the track data from the string-array resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copying these fields lets the built playlist keep the loaded
                                // playlist's description, link, author and image.
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                newPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with LOAD, a cancelled expander wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // through getLoadedPlaylist.
                            sLoadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist then moves status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever sLoadedPlaylist holds right now, which may be the result of an
                // earlier LOAD or EXPAND.
                Playlist playlist = sLoadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing here. See onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while IntentService queues intents for one
        // worker; a CANCEL left only in that queue would wait behind the task it should stop.
        // After flagging the helpers and calling stopSelf, super still queues the intent, and
        // onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
