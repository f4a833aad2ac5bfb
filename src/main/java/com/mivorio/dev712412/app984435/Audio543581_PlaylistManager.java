/*
 * Runs playlist load, expand and save requests on a single background worker thread and reports
 * each outcome through local broadcasts. Callers start the service with an action intent, and
 * onHandleIntent dispatches it. loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and the expand branch rebuilds the loaded playlist from four
 * string-array resources through Playlist.PlaylistExpander. The current playlist lives in a static
 * field shared with callers. Each status change is written to shared preferences, so static
 * helpers such as isExpanding can read it from any context. A cancel intent is caught on the main
 * thread in onStartCommand, which flags the running loader or expander while an earlier request is
 * still being worked on.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A playlist manager class that uses a background thread to load and save the
 * playlist data files.
 */
public class Audio543581_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio543581_PlaylistManager() {
        super("Audio543581_PlaylistManager");
    }

    /**
     * The ACTION_ and broadcast names below all start with this string, so a receiver can
     * recognise this service's broadcasts by prefix; the EXTRA_ keys use a different prefix and do
     * not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.action.CANCEL";
    private LocalBroadcastManager broadcastManager;
    private static Playlist loadedPlaylist;
    private static final String PLAYLIST_LOADED = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev712412.app984435.Audio543581.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread. status mirrors the value last
     * written to preferences and is the value that broadcasts copy into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist read from
     * this file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context parent, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, parent,
                Audio543581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and passed the age check. Otherwise it
     * returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING to say why; a cancelled
     * or failed load also returns null but leaves status unchanged.
     */
    private Playlist loadPlaylist(String playlistFile, long loadIfOlderThanMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFile);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: with a limit of 86,400,000 ms and a file stamped two hours before
                    // now, age is 7,200,000, which is within the limit, so the playlist is kept as
                    // FRESH. A timestamp later than now gives a negative age and counts as STALE;
                    // a limit of 0 or less accepts any age.
                    if (loadIfOlderThanMillisecs <= 0 || (!(age < 0) && age <= loadIfOlderThanMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been
     * stored. putStatus stores enum names, which is what valueOf needs; any other string under
     * this key would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code replace the shared playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio543581_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Set the status before sending any broadcast, because broadcastError and the not-loaded
     * broadcast copy status into EXTRA_STATUS and listeners may call readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows this call is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String path)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each of the filename and playlist id extras is left out when its argument is null, so
     * listeners should check for it before use; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING path
     * below, which still reports the file name if there is one.
     */
    private void savePlaylist(Playlist playlist, String playlistFile)
    {
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any context without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy saving is left alone so that a file being written is not abandoned
        // halfway; any pending or running load or expansion is cancelled.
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

        // Called from a worker thread
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the age limit defaults to one day; intents from
                // createLoadIntent always carry 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAge);

                    // Cancellation is checked first, so a load stopped by onStartCommand is
                    // reported as CANCELLED_LOADING rather than as a plain not-loaded result.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                    else if (playlist == null) {
                        // status here holds what loadPlaylist set, for example STALE or NOT_FOUND,
                        // which tells listeners why no playlist arrived.
                        Intent broadcast = new Intent();

                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so a
                        // receiver calling getLoadedPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    Playlist newPlaylist = null;
                    final String oldPlaylistID = playlist.id;
                    // Missing resource IDs default to 0, which is not a valid resource, so
                    // getStringArray below would throw Resources.NotFoundException; an expand
                    // intent must carry all four IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);;
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);;
                    final String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test, so with the flag set savePlaylist
                    // receives null and reports ERROR_SAVING.
                    final boolean save = !"".equals(savePlaylistFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the original's id, title, link,
                            // description, author and image URL. Only its track data comes from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);

                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion discards any result built so far and
                    // reports the old playlist's id.
                    if (expander != null &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        newPlaylist = null;
                    }
                    else if (newPlaylist != null) {
                        // The audio service is notified and the shared playlist replaced before
                        // the optional save. As a result, the save writes the new playlist, and
                        // its SAVING status follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            savePlaylist(newPlaylist, savePlaylistFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so status readers see it from
                // the moment the request is taken.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, savePlaylistFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called from the main thread
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread for each start request, before the intent is
            // queued for the worker, so a cancel takes effect while an earlier request is still
            // being handled.
            if (ACTION_CANCEL.equals(action)) {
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
        // The superclass still queues the cancel intent for the worker, and onHandleIntent ignores
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
