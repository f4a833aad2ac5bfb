/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and reports each outcome as a local broadcast. The static currentPlaylist links the
 * three steps: a successful load sets it, an expand reads it and replaces it with the expanded
 * result, and a save writes whatever it holds. Every status change goes both into a volatile field
 * and into SharedPreferences, and the static helpers read the preference, so other components can
 * see progress without a reference to the service. A cancel request is acted on in onStartCommand
 * on the main thread, where it sets volatile flags that the worker checks between steps.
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

public class Audio543579_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread on each load and save, and read on the main thread by
     * onStartCommand and onDestroy; volatile makes the latest loader visible to both threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this instance, so once it is true every
     * later load or expand on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any single service instance and can be read or replaced
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory mirror of the stored status; sendError reads this field, while the static checks
     * read the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543579.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app984435.Audio543579." + "PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys used both on request intents and on the outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435" + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev712412.app984435.Audio543579." + "PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio543579_PlaylistManager() {
        super("Audio543579_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, because that test needs maxAge > 0;
     * any file that loads counts as fresh.
     */
    static Intent buildLoadIntent(Context context, String filenameUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every send method
        // uses it.
        super.onCreate();
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone so its file write can finish, while a running or pending loader
     * is marked cancelled and any active expander is cancelled.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader unless saving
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
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load action
                setStatus(PlaylistStatus.LOADING);
                final String filenameUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename goes to the error branch without touching the loader.
                if (filenameUrl != null && !"".equals(filenameUrl)) {

                    // Load playlist
                    Playlist playlist = loadPlaylist(filenameUrl, maxAge);

                    // Check if cancelled
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the null test, so a cancelled run reports
                        // an error broadcast with CANCELLED_LOADING even if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filenameUrl, null);
                        return;
                    }

                    // A null result covers cancelled, failed, stale, not-found and I/O-error
                    // loads; the status name in the extra lets receivers tell STALE from
                    // NOT_FOUND.
                    if (playlist == null) {
                        // Send playlist not loaded broadcast
                        Audio543579_PlaylistManager.sendPlaylistLoaded(broadcastManager,
                                BROADCAST_PLAYLIST_NOT_LOADED, playlist, status.name(), filenameUrl);
                    }
                    else {
                        // Save playlist for other components
                        currentPlaylist = playlist;
                        // Send playlist loaded broadcast
                        Audio543579_PlaylistManager.sendPlaylistLoaded(broadcastManager,
                                BROADCAST_PLAYLIST_LOADED, playlist, null, filenameUrl);
                    }
                }
                else {
                    // Filename parameter missing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filenameUrl may be null here, in which case the error broadcast carries no
                    // filename extra.
                    sendError(filenameUrl, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand action
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the whole expansion works on one playlist even if another
                // thread replaces the static field meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Expand playlist
                    final String playlistId = playlist.id;
                    final int defaultTitlesResId = 0;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultTitlesResId);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultTitlesResId);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultTitlesResId);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultTitlesResId);
                    final String filenameUrl = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filenameUrl)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null)  {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    // All four arrays are read by id and passed to expand
                                    // together.
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // Author, image, description and link are copied from the
                                    // source playlist so the built playlist keeps them.
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.link = playlist.link;
                                    expandedPlaylist = playlistExpander.expand(filesArray, titlesArray,
                                            descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // Check if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during expansion wins even when a playlist was built, so
                        // nothing is broadcast or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }

                    // Check if expanded playlist is null
                    if (expandedPlaylist != null) {
                        // Expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    else {
                        // Error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Returning here skips both the expanded broadcast and the optional save.
                        sendError(null, playlistId);
                        return;
                    }

                    // Send playlist expanded broadcast
                    sendPlaylistExpanded(broadcastManager, expandedPlaylist);

                    // Check if we should save the expanded playlist
                    if (saveAfterExpanding) {
                        // Save expanded playlist
                        savePlaylist(expandedPlaylist, filenameUrl);
                    }
                }
                else {
                    // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor an id.
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save action
                setStatus(PlaylistStatus.SAVING);
                final String filenameUrl = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks both arguments, so a null current playlist or missing
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameUrl);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh; every other path returns null and
     * leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filenameUrl, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filenameUrl);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading stopped
                    return null;
                }
                // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
                // 90000000 > maxAge, so STALE; a timestamp later than now gives a negative age and
                // is also stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Stale playlist
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Fresh playlist
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before the playlist is returned and broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // Not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other I/O errors reach this branch.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The status extra is added only when given, which the not-loaded call does and the loaded
     * call does not; a non-null playlist also becomes the shared current playlist.
     */
    private static void sendPlaylistLoaded(LocalBroadcastManager broadcastManager,
                                           String action, Playlist playlist, String status,
                                           String filenameUrl) {
        // Send playlist loaded or not loaded broadcast
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            intent.putExtra(EXTRA_STATUS, status);
        }
        if (filenameUrl != null) {
            intent.putExtra(EXTRA_FILENAME, filenameUrl);
        }
        if (playlist != null) {
            // Keeps the shared playlist matching the id put in this broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static void sendPlaylistExpanded(LocalBroadcastManager broadcastManager, Playlist playlist) {
        // Send playlist expanded broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist with the expanded one, even when null, so later saves and
        // expands use it.
        currentPlaylist = playlist;
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Validates the arguments, then writes through a new loader wrapping the playlist and
     * broadcasts SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filenameUrl) {
        // Check parameters
        if (playlist == null || filenameUrl == null || "".equals(filenameUrl)) {
            // Error saving
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filenameUrl, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means a cancel now targets the save loader rather than an earlier
        // load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filenameUrl);
                // Saved successfully
                setStatus(PlaylistStatus.SAVED);
                // Sent only after the status is SAVED.
                sendPlaylistSaved(filenameUrl);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Error saving
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filenameUrl, null);
            }
        }
    }

    private void sendPlaylistSaved(String filenameUrl) {
        // Send playlist saved broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the current status field, so every caller sets the status first; each call site does.
     */
    private void sendError(String filenameUrl, String playlistId) {
        // Send error broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameUrl != null) {
            intent.putExtra(EXTRA_FILENAME, filenameUrl);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is set before the preference so this instance and other components see the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Counts an expand as busy loading.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts an expand as saving too.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf needs the stored text to be a constant name,
     * which saveStatusPref always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatusPref(String pref, PlaylistStatus status) {
        // Save status
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // worker runs.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, ahead of queued work, so a cancel
     * reaches a job already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled directly; loadPlaylist checks isCancelled after
                    // load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy repeating the
                // cancellation of any active work.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other components read the playlist shared by all instances.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets another component supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
