/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field that later requests read and replace. Each step
 * records its status through setStatus, which keeps it in a field and also writes its name to
 * shared preferences, so other components can poll it with the static readStatus helpers. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name. A CANCEL intent is
 * acted on immediately in onStartCommand, which sets a flag and cancels the active loader and
 * expander so the queued work ends with a cancelled status.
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

public class Audio543622_PlaylistManager extends IntentService {

    /**
     * Shared across requests and instances: replaced after a successful load or expand, and used
     * as the source for EXPAND and SAVE; it stays null until one of those succeeds or
     * setLastPlaylist is called.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch this and the expander on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcast;
    /**
     * Holds the last value given to setStatus; the error and not-loaded broadcasts send its name,
     * so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status;

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylistFile; an
     * intent without this extra gets one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.LOAD", null, context, Audio543622_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the file is
     * young enough; in any other case it returns null, with status STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader failed or was cancelled.
     */
    private Playlist loadPlaylistFile(final String s, final long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so the age is measured from when this request
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, now 100000 and timestamp 40000 give age 60000: fresh with a
                    // maxAge of 86400000, stale with 50000; a negative age (timestamp ahead of the
                    // clock) is also stale.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; on success the status becomes SAVED and PLAYLIST_SAVED is sent. The saving loader
     * replaces this.loader, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(s);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    /**
     * The returned prefix is the preference file name plus a dot and the start of each action
     * string; the extra keys use a different prefix.
     */
    public static String getNamePrefix() {
        return "com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.";
    }

    /**
     * Both copies are updated together, so in-process broadcasts and other components polling
     * through readStatus see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", s);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * s is a filename and s2 a playlist id; each is added only when non-null, while the status
     * name is always included.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.localBroadcast.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return Audio543622_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio543622_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, which can be followed by a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the private preference file and commit, which writes synchronously, so the value is
     * stored by the time setStatus returns.
     */
    private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    public Audio543622_PlaylistManager() {
        super("Audio543622_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way, which lets a save
        // finish; the expander is cancelled whenever it is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent has no maximum age.
                final long maxAge = intent.getLongExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylistFile(filename, maxAge);
                    // Any cancel signal ends the request with CANCELLED_LOADING instead of a
                    // result: the flag, the loader, or an expander left over from an earlier
                    // cancelled EXPAND.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so a receiver calling getLastPlaylist
                            // gets this playlist.
                            Audio543622_PlaylistManager.lastPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcast.sendBroadcast(loadedIntent);
                            return;
                        }
                        // The status sent here is the one loadPlaylistFile left, for example STALE
                        // or NOT_FOUND.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcast.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Reached when the filename extra is missing or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Builds a new playlist from lastPlaylist's id, title and metadata plus four string
            // arrays read from resources.
            if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = Audio543622_PlaylistManager.lastPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // A missing id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this request started skips the expansion
                    // entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        expanded = null;
                        return;
                    } else if (source != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.link = source.link;
                                currentExpander.description = source.description;
                                currentExpander.author = source.author;
                                currentExpander.imageUrl = source.imageUrl;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Catches a cancel made by CANCEL or onDestroy while expand was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio543622_PlaylistManager.lastPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.localBroadcast.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before the status moves to SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no playlist has been loaded or expanded yet.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no last playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio543622_PlaylistManager.lastPlaylist,
                        intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier work is
     * still in progress; the intent still goes to super, which queues it, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
