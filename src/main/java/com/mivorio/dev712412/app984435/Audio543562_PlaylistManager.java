/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The most recent loaded or expanded playlist lives
 * in a static field, so an expand or save request works on whatever an earlier load or expand left
 * there. Every status change is written to shared preferences as well as kept in a field, which
 * lets static helpers report loading or saving state without a service instance. A cancel request
 * sets flags from onStartCommand that the worker checks after loading or expanding, then stops the
 * service.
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

public class Audio543562_PlaylistManager extends IntentService {
    /**
     * Used both as the prefix of every action string and as the shared-preferences file name, so
     * changing it also loses the stored status.
     */
    private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543562.PlaylistManager";
    /**
     * Extras use this shorter prefix, not PREFIX, so receivers must build extra keys from it.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app984435.PlaylistManager";
    private static final String ACTION_LOAD    = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE    = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND  = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL  = PREFIX + ".action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED     = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               = PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                      = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREF_STATUS     = "STATUS";

    /**
     * Static so it outlives the service, which stops after its queue empties; load and expand
     * replace it and save reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio543562_PlaylistManager() {
        super("Audio543562_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra the
     * load path falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent ret = new Intent(ACTION_LOAD,
                null, context, Audio543562_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and its timestamp
     * is young enough; otherwise it returns null. A cancelled or failed load leaves the status
     * unchanged, so the caller sees LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                    !loader.hasFailed())
                {
                    // Example: now 10,000, timestamp 4,000 gives age 6,000; with max age 5,000 the
                    // playlist is STALE and null is returned. A timestamp later than now gives a
                    // negative age, which is rejected unless max age is 0 or less.
                    final long ageMillisecs = (now - loader.timestamp);
                    if ((maxAgeMillisecs <= 0) ||
                        (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before the LOADED broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(ret);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // It's not an error for it to be missing.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status last persisted by setStatus, defaulting to UNKNOWN when none is stored. An
     * unrecognised stored name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) &&
            prefs.contains(PREF_STATUS))
        {
            ret = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    public static String getPrefix() {
        // The trailing dot makes this a prefix of each action string, e.g. PREFIX +
        // ".action.LOAD".
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist ret) {
        currentPlaylist = ret;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, each followed by a broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the saving loader to the shared field lets onDestroy see the status SAVING
            // and leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step, so the static isLoading, isSaving and
     * isExpanding helpers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String statusKey,
                             final PlaylistStatus status)
    {
        final SharedPreferences prefs =
            getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is readable by other components
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the value set just before this call, so callers must call setStatus
     * first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so onCreate must run before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is under way, and
        // a busy expander is cancelled, before the service is torn down.
        if (// Can't cancel an actual save...
            (status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() ||
             loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null &&
            (builder.isPending() ||
             builder.isRunning()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist toLoad =
                    loadPlaylist(filename, maxAgeMillisecs);
                // The load was cancelled while it was in progress.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If the playlist failed to load, no ID is broadcast,
                // but the failure is.
                else if (toLoad != null) {
                    if (toLoad != null) {
                        final Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers can read the new playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = toLoad;

                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, toLoad.id);

                        broadcastManager.sendBroadcast(result);
                    }
                }
                else {
                    final Intent fail = new Intent();
                    fail.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    fail.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the
                    // loader failed or was cancelled without throwing.
                    fail.putExtra(EXTRA_STATUS, status.name());
                    fail.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(fail);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist ret = null;

                final Playlist currentPlaylist =
                    Audio543562_PlaylistManager.currentPlaylist;
                // Expanding needs a playlist from an earlier load or expand in this process; with
                // none the request ends as ERROR_EXPANDING.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = currentPlaylist.id;
                // A missing resource id extra yields 0, which is then passed to getStringArray.
                final int filesId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true still gives true, because "" does
                // not equal null; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(expandedFilename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, and its
                        // remaining metadata is copied from that playlist before expand runs.
                        builder =
                            new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.title);
                        if (builder != null) {
                            final String[] files =
                                res.getStringArray(filesId);
                            final String[] titles =
                                res.getStringArray(titlesId);
                            final String[] descriptions =
                                res.getStringArray(descriptionsId);
                            final String[] trackTypes =
                                res.getStringArray(trackTypesId);

                            builder.author            =
                                currentPlaylist.author;
                            builder.description       =
                                currentPlaylist.description;
                            builder.imageUrl          =
                                currentPlaylist.imageUrl;
                            builder.link              =
                                currentPlaylist.link;
                            ret = builder.expand(files,
                                                 titles,
                                                 descriptions,
                                                 trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over a built result, and the old playlist id is
                // reported.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else if (ret != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // This local still refers to the playlist before expansion, because the static
                    // field is replaced only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (ret != null) {
                        final Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here getCurrentPlaylist returns the expanded playlist, and later
                        // saves write this one.
                        Audio543562_PlaylistManager.currentPlaylist = ret;

                        result.putExtra(EXTRA_PLAYLIST_ID, ret.id);

                        broadcastManager.sendBroadcast(result);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers may see EXPANDED before
                        // the save finishes, followed by a SAVED or error broadcast.
                        savePlaylist(ret, expandedFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING, so this only marks the request
                // as started.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                    Audio543562_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // The worker reads this volatile flag after a load or before an expand; nothing resets
            // it, so it lasts as long as this service instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels a loader or expander
            // that is still active.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, reaching the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
