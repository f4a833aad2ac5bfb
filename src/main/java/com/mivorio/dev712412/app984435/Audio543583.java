/*
 * Activity screen that lists a playlist of audio tracks, drives a bound AudioService for playback
 * and keeps each row's cache state in step with a bound AudioCacheService. onCreate builds the
 * playlist in one of two ways: directly from resource arrays, or by asking
 * Audio543583_PlaylistManager to load or expand it, in which case the result comes back later as a
 * local broadcast. onStart binds both services and registers the broadcast receivers, and onStop
 * undoes each of those steps. Shared fields such as playlist, audioService and statusText tie the
 * receivers, click handlers, seek bar updater and dialogs together, and most UI updates first
 * check whether this screen's playlist is the one the service holds. Context menu items carry a
 * track position and an action group, and these flow on through the ringtone permission chain and
 * the track info dialogs.
 */
package com.mivorio.dev712412.app984435;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives button clicks and, through the two PlaylistAdapter listener interfaces, per-row clicks
 * and per-row context menu creation. refreshPlaylistAdapter passes this same activity as all three
 * listeners.
 */
public class Audio543583 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's current playlist after a load or expand
     * broadcast. It stays null until one of those paths sets it, so every user checks for null
     * first.
     */
    private Playlist playlist;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to LabelResolver.getLabel to build a fallback share text when no track text could be
     * built. It starts at -1.
     */
    int selectedPosition = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int musicControlsColor;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Together with pendingTrackIndex, this holds the menu group and track position across the
     * asynchronous system settings and permission round trips. A value of -1 in either field means
     * no ringtone task is waiting, and each ending path of the chain resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PendingAction pendingTask;
    /**
     * True when the playlist comes from the expandable manager path. onCreateOptionsMenu keeps the
     * refresh item only in that case. The value survives recreation under the key
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * A single Toast that is reused, so quick repeated mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Used as tint colors for the controls. The initial values last only until applyThemeColors
     * runs at the end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound and cacheBound become true in the connection callbacks. bindRequested stops
     * onStart from starting a second bind while the first one is still pending. onStop clears all
     * three after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * These flags all start as true. Each one gates both whether its context menu entry is added
     * and whether a selection of that entry acts.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was missing. Other code
     * compares it with the no_track string to decide whether the title may be overwritten, and it
     * is saved as StatusText.
     */
    private String statusText;
    private boolean titleBlinkVisible = false;
    /**
     * A Handler created without a Looper attaches to the thread that constructs the activity,
     * which is the main thread, so posted runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    /**
     * When true, the first time both the playlist and the service are available, track 0 starts.
     * onCreate sets it to false.
     */
    private boolean needsRefresh;
    private LocalBroadcastManager localBroadcastManager;
    private int lastRotation = -1;
    /**
     * The track index from the AutoPlayTrack launch extra, where -1 means none. It is used once,
     * by whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and
     * a service, and is then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    private static boolean enabledFlag = true;
    /**
     * A static gate, so every instance of this screen asks the same object whether ads may be
     * shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * The content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * again on each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The running metadata lookup. It is kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields hold the values the track info dialog displays. showTrackInfo sets them, and
     * they are saved and restored with the instance state, so after recreation the dialog comes
     * back with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose information is being looked up. Non-null means a lookup is running, and
     * onCreate treats a restored value as a pending dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The URL that isNewBadHtml compares against; a live stream with this URL skips the network
     * lookup. It is volatile, so a write from another thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    boolean showingTrackInfo;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * The two service connections and the two runnables are created here so they exist before
     * onStart binds. They read and write this activity's fields directly.
     */
    public Audio543583() {
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder must be a ServiceBinder; any other binder type makes this cast throw
                // ClassCastException.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                serviceBound = true;
                // The seek bar, buttons and title are brought up to date before the paused check,
                // so the blink starts on top of the current state.
                refreshPlaybackUi();

                // When the service holds this playlist and is paused, the current time starts
                // blinking to show the paused state.
                if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no playlist or an empty one, this screen's playlist is
                    // handed over with startIndex 0 and autoplay off, so the service has something
                    // to play but does not start on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both sides describe the same playlist, the activity adopts the
                        // service's instance, so the current index and state shown in the rows
                        // match what is playing. The adapter is then repointed to that instance.
                        // When they differ, the service keeps its own playlist, so playback
                        // started from elsewhere continues.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A pending autoplay index wins over needsRefresh. Both are cleared here so
                    // that neither can fire a second time from refreshPlaylistAdapter.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        needsRefresh = false;
                    } else if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }

                }

                // The indicators are redrawn once the service exists, using the modes that
                // getShuffleMode and getRepeatMode resolve.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

                cacheBound = true;

                // On every connection, the cache service first selects one named cache file and is
                // then given this screen's own cache file name to load and merge, in that order.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio543583_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // A disconnect of the cache service also drops any task that was waiting on it.
                pendingTask = null;
            }
        };

        // Blinks the current time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows or hides the current time and then flips the flag. Starting from
                // false, the first tick hides the view and sets the flag to true, and the next
                // tick shows the view and sets it back to false.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

        // Updates the seek bar and current time once, then posts itself again after 1000 ms, but
        // only while the service reports that it is playing. The loop therefore ends by itself
        // after a pause or stop, and refreshPlaybackUi starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none. The bar receives -1, which
                        // ProgressBar clamps to its minimum, and the text is set to 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Sets up the controls and the list, restores saved state, and then chooses how to obtain the
     * playlist: build it now from resource arrays, ask the manager to load it, or wait for a
     * manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543583_activity_title);

        // The music controls are inflated into a ViewStub so that applyColors can find the
        // inflated layout by its R.id.music_controls id.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, and
            // applyColors looks it up by that id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // listView must exist in the layout, because it is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        listView = findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // trackInfoPending becomes true when either the info dialog was showing or a lookup was in
        // progress. It then forces a zero maximum age on the playlist load.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key here must match the key written in onSaveInstanceState, including
            // LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is pushed to the title view at once, before any service
            // state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After rotation the bundle is non-null, so the
        // track does not start again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // If the manager is idle, an expandable playlist is requested with loadPlaylist, while a
        // fixed one is built here from the four resource arrays. If the manager is already loading
        // or expanding, its result will arrive as a broadcast, so only the flags are set and
        // progress is shown.
        if (!Audio543583_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543583_track_types, R.array.Audio543583_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The normal maximum age is 86400000 ms, which is 24 hours. When the info dialog
                // was showing or a lookup was pending, 0 is passed instead. For example, rotating
                // the device during a lookup restores GettingTrackInfo, which sets
                // trackInfoPending and leads to loadPlaylist(0).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The key string is the same one expandPlaylist uses, so both ways of building
                // this playlist produce the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543583/playlist_96";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio543583_track_files,
                        R.array.Audio543583_track_titles,
                        R.array.Audio543583_track_descriptions,
                        R.array.Audio543583_track_types);
                // The modes are copied from the saved preferences, so a freshly built playlist
                // starts with the user's last shuffle and repeat choices.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes both flags. A restored bundle has already supplied
            // refreshNeeded and playlistExpandable.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543583_track_types, R.array.Audio543583_track_files);
            if (Audio543583_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Stream 3 is the value of AudioManager.STREAM_MUSIC, so the hardware volume keys change
        // music volume while this screen is in front.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Passing -1 makes applyThemeColors derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and with what
     * the service is playing. It returns a Boolean saying whether anything changed, and
     * onPostExecute then redraws the list. owner must be set before execute, because
     * doInBackground reads owner's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543583 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            // Nothing is checked until both the playlist and the cache service exist, in which
            // case the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the pass takes
                // effect only on the next run.
                boolean cachePlaybackEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise every row is compared against AudioItem.empty().
                    boolean serviceSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playing = serviceSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // at the next row.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean samePlayingItem = item.isSameAs(playing);

                            // If an entry is marked as cached but cache playback is off or its
                            // file is gone, the cached flag is cleared. If it is in the DOWNLOADED
                            // state without the flag, the flag is set when the file exists, and
                            // otherwise the state is reset to NONE.
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = cachePlaybackEnabled && owner.isCachedFile(cacheItem.fileName);
                                    if (isDownloaded == false) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = cachePlaybackEnabled && owner.isCachedFile(cacheItem.fileName);
                                    if (isDownloaded)
                                        owner.audioCacheService.setItemFlag(url, true);
                                    else
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // The state is read from the cacheItem object fetched before the
                                // changes above, so it is the state the row had at the start of
                                // this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // When auto download is on, queued rows are enqueued, skipping
                                // rows that are not downloadable and live streams. This step does
                                // not set changed.
                                if (autoDownloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row recorded as PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is moved to STOPPED.
                                    if (!serviceSamePlaylist || !samePlayingItem) {
                                        // Listed as playing, but it isn't. Stop it
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this is the playing track, sync it up with the playing status
                            if (serviceSamePlaylist && samePlayingItem) {
                                // This runs even for rows without a cache entry. For example, the
                                // playing row of a streamed track becomes STREAMING, and if the
                                // service is paused the row becomes PAUSED.
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(url,
                                            owner.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run. Rows that need no
                    // change skip ahead with continue, so they never set changed.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // For example, a cached row whose file exists is skipped, while a
                                // cached row whose file is missing has its flag cleared.
                                if (cacheItem.cached) {
                                    if (cachePlaybackEnabled && owner.isCachedFile(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // A row that is not cached and not DOWNLOADED, such as a
                                    // QUEUED row, needs no change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachePlaybackEnabled && owner.isCachedFile(cacheItem.fileName))
                                        owner.audioCacheService.setItemFlag(url, true);
                                    else
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built in doInBackground, so the cast holds, and
            // changed == true unboxes it.
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the list untouched. onStop cancels the task, so nothing is
            // redrawn after the screen stops.
            if (isCancelled() == false && changed == true) {
                // Something changed with the sync. Update all track info
                if (owner.listView != null) {
                    RecyclerView.Adapter adapter = owner.listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requires a bound cache service and a non-empty name, and then resolves the name through
     * getItemPath before checking that the file exists. An empty name returns false without any
     * file access.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * If the menu does not exist yet, the request is only remembered. Once refreshMenuItem is
     * known, its action view is expanded and the remembered request is cleared.
     */
    private void startRefreshProgress() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if the menu item exists, and always drops any remembered request,
     * so a later onCreateOptionsMenu does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load and expand jobs to this screen and, when
     * appropriate, to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one. The service is synced only if it had no
                // playlist or held this same playlist.
                boolean serviceSyncNeeded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and written into the new playlist, so a
                // loaded file does not override the user's saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio543583_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // bindPlaylist is called after the field is assigned, so inside it the field
                    // and the argument are the same object.
                    bindPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the modes now applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (serviceSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist - Load failed
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync test as in the loaded case, again taken before the playlist is
                // replaced.
                boolean serviceSyncNeeded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio543583_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops whether or not the manager returned a playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so a name that is not a PlaylistStatus
                // constant throws IllegalArgumentException. Only ERROR_EXPANDING stops the
                // progress.
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshProgress();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. While the service holds a different playlist,
     * every broadcast is ignored, so playback started from another screen does not change this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false)
                return;

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateChanged = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateChanged);

                switch (newState) {
                    // While a track prepares, the title shows the service's text, the pause button
                    // replaces play, the blink stops and the position returns to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The paused state keeps the last position and only starts the blink. The
                    // blink runs until a later state calls stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar is looked up again because onStop sets it to null. The title is
                    // blanked only when it holds text other than no_track; a null title or the
                    // no_track text is left as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText == null || statusText.equals(getString(R.string.no_track)) == true)
                            break;

                        setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's playing indicator follows the
                // new state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which resets the bar and shows the
                    // time of position 0.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text received while the
                // service is stopped and the title is not no_track becomes blank. For example, a
                // late title broadcast after Stopped keeps the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current position and player
     * state when both describe the same playlist. If the service holds a different playlist, the
     * method returns early and the service keeps it.
     */
    private void bindPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so here the field and newPlaylist are
                // the same object. The copy of index and state only runs when the service's
                // playlist is not identical to it.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only if the item at that index is the item it
                    // is playing. For example, with index 3 but the current item stored at 5,
                    // indexOf finds 5; if indexOf fails, the uri match is tried next.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1, or any index outside newPlaylist, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The state is copied so the rows can show it, and so saveListPosition can store
                // it later.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service. The seek bar is
     * looked up again on each call because onStop sets it to null, and without the seekbar view
     * nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view has
                    // been cached yet, no text is set, or the text is no_track. This keeps error
                    // messages and restored status text on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // The position updater starts only while the service is playing, and from then
                    // on it posts itself again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. A drag seeks the service only when the
                // service holds this playlist, but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // audioService cannot be null here, because this branch is reached only through
                // the non-null check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or the service on another playlist, the controls fall back to
                // the empty state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title Song with artist A, no album and year
     * 1999 gives Song (A, 1999). A remote item also gets a space and its uri appended. Without a
     * title the uri alone is used, and with neither an empty string is passed to listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year appear in that order, separated by commas, and only the
                // parts that are present are included in the parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                status = title;
                if (audioItem.isRemote()) {
                    if (status.length() > 0)
                        status += " ";
                    status += audioItem.uri;
                }
            } else {
                String audioFile = audioItem.uri;
                if (audioFile != null && audioFile.length() > 0)
                    status = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * statusText is stored even when the title view is missing, so later checks and the saved
     * state still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
            titleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The view is made visible after the timer stops, because the blink may have stopped in its
     * hidden phase. Without a current time view, the timer keeps running.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns audio_event, built by lowercasing the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * reach the service through startService with its action strings, so the service receives the
     * command even though it is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, replacing any other playlist
                    // it held. It then starts at this playlist's current index, or at 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio543583_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543583");
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (resId == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows redraw, so the next
                // Play starts from there.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Shuffle button has been pressed.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL turns shuffle off, so each tap toggles between
                // the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is the same as this screen's, whatever the playback
     * state, including paused and stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause is shown and play hidden only when the service is playing this screen's playlist. In
     * every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The saved preference wins. loadShuffleMode returns SEQUENTIAL when nothing is stored, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Sets the mode on the local playlist and shuffles it when the new mode is SHUFFLE, then
     * applies the same mode to the service's playlist, redraws the indicator, saves the choice and
     * shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is a separate object unless onServiceConnected adopted it, so its
        // mode is set here as well.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Do not shuffle the active service playlist if an app playlist is available
            // and matches the playlist in the service
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        // The indicator is redrawn before the mode is saved, and a toast appears only for a
        // non-empty message, which the menu handlers do not supply.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode reaches the service through its setter, while the local playlist field is
     * assigned directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The toast is created once with empty text and then reused, so each call replaces the text of
     * the visible toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the accent color. SEQUENTIAL and any other mode
     * reset the icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and the other modes use the plain repeat icon. The
     * color chosen in the switch is applied last with SRC_IN in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543583_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * A controlsColor of -1 leaves the controls background as it was. navColor goes on to
     * applyThemeColors, where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int controlsColor, int navColor) {
        if (controlsColor != -1) {
            musicControlsColor = controlsColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(musicControlsColor);
        }

        applyThemeColors(navColor);
    }

    private void applyThemeColors(int themeColor) {
        // For example, with -1 and a toolbar_theme attribute present, the accent becomes that
        // theme's text color. Without the attribute, the accent keeps its previous value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = themeColor;
            }
        } else
            accentColor = themeColor;

        // The secondary color starts equal to the accent and is then derived from the toolbar
        // theme when one is set. The shuffle and repeat indicators use it, and the other controls
        // use the accent.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView txt = findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(accentColor);

        txt = findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(accentColor);

        img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        txt = findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(accentColor);
    }

    /**
     * One file name is shared by load, save, expand and the download-and-play reload intent, so
     * they all work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio543583_playlist.json";

    /**
     * The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.LOAD", null, this, Audio543583_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist is registered with the manager before the service starts, because the save
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.SAVE", null, this, Audio543583_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio543583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's key, modes and owner class,
     * then asks the service to fill it from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent createIntent = new Intent("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543583_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543583/playlist_96";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seeded playlist is registered before startService, so it is in place when the
        // service runs.
        Audio543583_PlaylistManager.setCurrentPlaylist(expander.build());
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543583_track_files);
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543583_track_titles);
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543583_track_descriptions);
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543583_track_types);
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        createIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(createIntent);
        startRefreshProgress();
    }

    /**
     * Attaches a new adapter the first time, then only swaps the playlist in. After that it
     * scrolls back to the saved row and runs any pending start.
     */
    private void refreshPlaylistAdapter() {
        if (listView == null)
            return;

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543583));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list scrolls to the first row that was completely visible when saveListPosition last
        // ran, or to row 0.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A pending autoplay only starts playback when the service is stopped or is paused
            // on another playlist. It is cleared in every case so it runs at most once.
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                needsRefresh = false;
            } else if (needsRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                needsRefresh = false;
            }
        }
    }

    /**
     * Makes index the current track, then, when the adapter has an item there and the service
     * exists, hands the playlist to the service and starts that track. listView must already have
     * an adapter or a null result from getAdapter ends the method early.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Set playlist to the audioService and start playing
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not bound yet, a bind is started with the play intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio543583_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543583");
    }

    /**
     * Each entry uses the track position as its item id and an action constant as its group id.
     * onContextItemSelected depends on this pairing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony, checked with
            // hasPhoneService.
            if (contextRingtoneEnabled && hasPhoneService())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (contextNotificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (contextAlarmEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (contextShareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * These values are used as menu group ids and, for the ringtone, notification and alarm
     * entries, also as permission request codes. They must stay distinct.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for an expandable playlist. A remembered progress request
        // is replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleModeToCheck;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleModeToCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleModeToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                shuffleModeToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        shuffleModeToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleModeToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(shuffleModeToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Repeat entries take effect only when a playlist exists. Otherwise handled stays false
        // and the item goes on to the superclass.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // The share text is taken first from the service's now-playing text, when the service
            // is prepared and the text is not no_track, plus the uri for a remote item. Otherwise
            // it is built from the local current item, and as a last resort from LabelResolver.
            String status = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    status = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (status.length() > 0)
                        status += " ";
                    status += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                status = buildListeningText(playlist.getCurrentItem());
            }

            if (status.length() == 0) {
                status = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedPosition));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, status);

            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the refreshPlaylistAdapter call
            // that follows the broadcast scrolls back to the same row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio543583_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543583");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as their item id and the action as their group
        // id. A position of -1 therefore means the item did not come from onCreateItemContextMenu, and
        // it is passed to the superclass untouched.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // Ringtone, notification and alarm first need the system settings write permission on API
        // 23 and later, and then external storage permission. Each step keeps the group and
        // position in the pending fields.
        int group = item.getGroupId();
        switch (group) {
            case MENU_GROUP_RINGTONE:
                if (contextRingtoneEnabled) {
                    // Without write-settings permission, the user is sent to the settings screen
                    // first. onActivityResult case 50 then continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                // The item is stored before showDialog, because onPrepareDialog reads
                // pendingTrackInfoItem to start the lookup.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String status = buildListeningText(item2);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedPosition));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);

                getEventName();
                getString(R.string.Audio543583_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543583");
                break;
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing. Other rows are ignored.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart sets the item's recorded size to 0 through the cache service. If the row is
            // the one playing, it also seeks to 0. The rows redraw only when something was
            // changed.
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Builds a chain of PendingIntents. When the download completes, the cache service
            // fires a play intent with the track index, playlist id, manager prefix, optional
            // title and a nested intent that reloads the playlist file, so the service can start
            // the track even if this screen is gone.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // intents that are otherwise equal do not match and replace one another.
                        int randomId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent servicePlayIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
                        servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                        servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543583_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        Intent loadIntent = Audio543583_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        servicePlayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, randomId, servicePlayIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the call is made directly. Otherwise the
                            // same request goes to the service as a DOWNLOAD intent, using the
                            // application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio543583_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543583");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                    }
                }

                break;
            // A plain download is queued directly when the cache service is bound, and otherwise
            // sent as a DOWNLOAD intent with AUTOPLAY set to false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                    }
                }

                break;
            // Cancel needs the bound cache service; there is no intent fallback here, unlike
            // download and delete.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the sections from the trackInfo fields, and for the progress dialog it starts the
     * lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when the value is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out. It
                        // restores the offset saved before recreation, or 0 after showTrackInfo.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is looked up only when its URL differs from lastBadHtml. A
                // matching URL goes straight to the dialog with empty metadata, which shows only
                // the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543583TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, TrackMetadata2.empty());

                } else {
                    // Every other item is looked up through a metadata callback, reading asset
                    // files from the APK and anything else by uri.
                    pendingTrackInfoItem = item;
                    MetadataCallback callback = new Audio543583TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // For example, folder audio and uri a.mp3 give audio/a.mp3. A null or
                            // empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ex) {
                            // On open failure the progress dialog is replaced through a posted
                            // runnable so it happens after showDialog has finished.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio543583TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed, and a toast shown, on the next loop turn.
                if (handler != null)
                    handler.post(new Audio543583TrackInfoUnavailableRunnable(this));
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Each dialog is created once per id and reused until removeDialog drops it. Cancelling the
     * progress dialog cancels the lookup and removes the dialog, so the next lookup creates a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Both the OK button and a cancel clear showingTrackInfo, so a later recreation does
            // not bring the dialog back.
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogCancel) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * One click listener serves both buttons, and its which argument tells OK apart from Cancel.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * The scroll position and playback state are saved on each pause, so they are stored even if
     * the process is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first completely visible row, with -1 (no such row) turned into 0. When a
            // playlist exists, its player state and current index are stored as well.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition, with 0 when nothing is stored yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Marks that a configuration change is underway. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the lookup, the dialog values and the menu flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog returns to
        // the same place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable path reacts. It re-expands when the manager's stored status is
        // EXPANDED and reloads with the 24-hour maximum age when it is SAVED.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543583_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Stores the pending task and then either shows a rationale dialog, requests the permission
     * directly, or, if it is already granted, sets the sound at once. The menu group doubles as
     * the request code, which onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        // If we don't have permissions, prompt the user to grant them
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Before the system prompt, a rationale dialog explains the request when the platform
            // says one is needed. Its OK button starts the request with the stored type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showOptionsDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543583.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Just exit. No save permissions
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The pending fields stay set here, because the result callback reads
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permissions are OK. Do task
            switch (requestType) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // We're done
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks whether to open the system write-settings screen. OK starts it with request code 50,
     * and Cancel or dismissing the dialog drops the pending task.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        showOptionsDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Just exit. No save permissions
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the settings screen opened by requestWriteSettingsPermission.
            // Permission is checked again on return, because the screen's result code does not
            // report it.
            case 50: {
                if (canWriteSettings()) {
                    // There is a pending ringtone task. Move it forward
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    // The user hasn't enabled system settings
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the ringtone, notification and alarm groups. A grant sets the sound for
     * pendingTrackIndex, and the pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permissions were granted. Set ringtone
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permissions were granted. Set notification sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permissions were granted. Set alarm sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending task. We're done.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws IllegalArgumentException, and the callers here only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is rejected as well.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that storage is mounted, the index is valid, the item is not a live stream,
     * and, for a ringtone only, that the device has telephony. Each failure shows a toast and
     * returns, and only then is the item passed to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist's folder and the type, so it can
                // locate the file in the same way as the asset lookup in onPrepareDialog.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false for a null URL and for the URL stored in lastBadHtml, and true otherwise.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup fields at once, then posts the dialog work to the handler, so it runs on
     * the main thread after showDialog for the progress dialog has finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String genre = "";
                    // The empty metadata is detected by identity with TrackMetadata2.empty(). In
                    // that case the title is the item's title alone and the details section stays
                    // empty.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed two lines below the item title. The
                        // five detail lines are joined with the system line separator.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // A non-zero status shows as online. The listener counts and bitrate
                        // each take their own line.
                        genre = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = genre;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label is chosen at run time from isNewBadHtml, so it reflects
                    // lastBadHtml as it stands when the dialog opens.
                    Analytics.trackEvent(
                            "Audio",
                            "Show Track Info",
                            isNewBadHtml(item.uri)
                                    ? "Valid 7.html"
                                    : "Invalid 7.html"
                    );
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running lookup and stops the blink before destruction, so neither calls back
     * into a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the services and registers the receivers. Each receiver is registered only when its
     * field is null, and onStop unregisters it and sets it to null, so every start and stop pair
     * registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            // Ensure service is running
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The filter lists the five action strings that AudioServiceReceiver compares against, and
        // the category matches the one the senders are expected to set.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543583.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already busy, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so the next onStart
     * rebuilds all of them.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so it cannot overlap a job
        // already writing the same file.
        if (playlistExpandable && !Audio543583_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onStart's refreshPlaybackUi and setTrackTitle look these views up again, so clearing
        // them here causes no loss.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
}
