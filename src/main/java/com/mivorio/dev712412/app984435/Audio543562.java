/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it action intents. The
 * playlist is either built directly from resource arrays or requested from the
 * Audio543562_PlaylistManager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver and hands the result over through its static current playlist. onStart
 * binds the audio and cache services and registers three local receivers; onStop saves the
 * playlist, unbinds and unregisters, so every binding and registration is scoped to the started
 * state. AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in
 * step with the service, but only while the service holds this activity's playlist. Row context
 * menus offer track info, sharing, ringtones and cache actions, and the ringtone path passes
 * through the write-settings and storage-permission prompts before SetRingtoneService is started.
 */
package com.mivorio.dev712412.app984435;

import android.Manifest;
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
import android.media.AudioManager;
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
 * Acts as the adapter's context-menu and item-click listener, so row taps arrive in onItemClick
 * and long presses in onCreateItemContextMenu. The menu group id chosen there selects the action
 * in onContextItemSelected, and the menu item id carries the row position.
 */
public class Audio543562 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy. Uses in this
     * class sit behind a null check, or behind isServicePlaying, which includes one.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * serviceBound follows the live connection. bindRequested stops onStart and playTrack from
     * binding a second time while a bind is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound, bindRequested;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStart binds the cache
     * service again only when it is false.
     */
    private boolean cacheBound;
    private CacheSyncTask syncTask;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it only while that
     * dialog is showing; it is restored with a default of 0, and showTrackInfo resets it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, carried across recreation in the saved
     * instance state, and read by onPrepareDialog for dialog 2, which hides any row whose value is
     * null or empty.
     */
    String trackInfoTitle, trackInfoAlbum;
    String trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is set before showDialog(3), saved under
     * "GettingTrackInfo", and cleared when the fetch finishes, fails or is cancelled; a restored
     * non-null value counts as showing info in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by isNewHtml to choose between starting StreamInfoTask2
     * and showing empty metadata; it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once service and playlist are both present; autoPlayTrack
     * takes precedence over it.
     */
    private boolean autoPlayFirst;
    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one gate for the shouldShowAds decision.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private boolean retained;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once the item has been found, and the flag survives
     * recreation.
     */
    private boolean showProgress;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Set when the track info dialog is shown and cleared by its OK button or by cancelling it;
     * restored from the bundle and forces a fresh load when the playlist is expandable.
     */
    boolean showingTrackInfo;
    private int backgroundColor;
    private Playlist playlist;
    private PendingAction pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    int labelIndex = -1;
    /**
     * pendingRequest holds the request code 1, 2 or 3 (ringtone, notification, alarm) and
     * pendingIndex the row position while the permission prompts are open. -1 in either means
     * nothing is pending, and every outcome of the prompts resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyColors during onCreate; the shuffle and repeat icons use textColor for an
     * active mode and indicatorColor for an inactive one.
     */
    private int textColor = -536870913;
    private int indicatorColor = -536870913;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean titleVisible = false;
    /**
     * A Handler made with no Looper argument binds to the thread constructing the activity, so
     * runnables posted by showTrackInfo and the info-failure paths run on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row taken from the launching intent's "AutoPlayTrack" extra on a fresh start.
     * onServiceConnected or refreshAdapter consumes it, whichever first runs with both playlist
     * and service present, and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the null checks
            // below cover the case where no service object comes back.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, time labels and buttons
            // reflect the service as soon as it is bound.
            refreshControls();

            // A paused service makes the elapsed-time label blink. The receiver's Paused case does
            // the same for later changes.
            if ((audioService != null) && isServicePlaying()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: a service holding no tracks receives this activity's playlist
            // with auto-play off; a service already holding the same playlist has its instance
            // adopted here and in the adapter, so the current index and state shown are the ones
            // actually playing; a service holding a different playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else { // The service already holds a playlist: adopt it if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested row wins over auto-play-first, and both requests are cleared after
                // one attempt so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are redrawn here because getShuffleMode and getRepeatMode can fall back to the
            // service's modes, which are reachable only once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the activity-specific file is loaded and merged,
            // and this pair runs each time the binding connects.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543562_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending action is dropped together with the connection.
            pendingAction = null;
        }

    };

    // Toggles the elapsed time label on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Alternates the label on each tick: with titleVisible false the first tick hides the
            // label and sets the flag true, and the next tick shows it again. resetBlink stops the
            // timer and forces the label visible whatever phase it is in.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }

    });

    /**
     * Repeats every 1000 ms only while the service reports playing, so pausing or stopping ends
     * the chain after one more tick. A position of -1 means no position is known; ProgressBar
     * clamps the -1 to its minimum and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * If the refresh item already exists its action view is expanded now; otherwise showProgress
     * is set so onCreateOptionsMenu starts the progress when the item is created.
     */
    private void startProgress() {
        boolean start = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }

        showProgress = start;
    }

    /**
     * Collapses the refresh action view when present and clears the deferred request, so a
     * recreated menu does not show progress again.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        showProgress = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears the field. Controls are
     * enabled only when the service holds this activity's playlist; otherwise every label, the
     * buttons and the rows are reset to the no-track state.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enableControls = (audioService != null) && isServicePlaying();

            if (enableControls) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    String timeLabel;
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing is shown, or the no-track placeholder is shown, so an error
                    // or stream text set by the receiver is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }

                    setCurrentTime(timeLabel);

                    // A duration of -1 means unknown and is shown as 0:00; otherwise the label
                    // uses TimeFormatter, the same format as the elapsed time.
                    int duration = audioService.getDuration();
                    timeLabel = "0:00";

                    if (duration != -1) {
                        timeLabel = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeLabel);

                    // Starts the one-second progress loop, which keeps running by itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this playlist; the
                // elapsed label still follows the drag when the service holds another playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter before the service is started.
     */
    private void requestSave() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.action.SAVE", null,
                this, Audio543562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543562_playlist.json");
        Audio543562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by checkSettingsPermission. If
     * the permission is now granted and a request is still pending, the flow continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingIndex != -1)) {
                    checkStoragePermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send action intents to AudioService; shuffle and repeat are changed
     * locally, persisted, and announced with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this activity's playlist and starts at the playlist's
                    // current index, or at 0 when there is no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio543562_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543562");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist it moves the track itself; otherwise only
                // the local current index moves and the rows are redrawn to show it, and with no
                // playlist the user gets an error toast. Next works the same way with a MANUAL
                // advance reason.
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543562_activity_title);

        // The controls stub is inflated from music_controls; an inflated id of View.NO_ID lets the
        // inflated root keep the id from its own layout, and a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is dereferenced without a check;
        // rows are given a fixed size and a vertical LinearLayoutManager.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfo = false;

        // Restores dialog and progress state after recreation. showingInfo also becomes true when
        // an info fetch was in progress, which later forces a playlist load with no age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so recreation after rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading: a non-expandable playlist is built at once from
        // the resource arrays and shown, while an expandable one is requested from the manager and
        // arrives through PlaylistManagerReceiver.
        if (!Audio543562_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543562_track_types, R.array.Audio543562_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander build = new Playlist.PlaylistExpander(this);
                build.key = "Audio543562/playlist_75";
                Playlist.PlaylistExpander builder = build.addTracks(this,
                        R.array.Audio543562_track_files,
                        R.array.Audio543562_track_titles,
                        R.array.Audio543562_track_descriptions,
                        R.array.Audio543562_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            } else {
                needRefresh = true;
                // maxAge is 0 while the info dialog is shown or pending, otherwise 86400000 ms,
                // which is 24 hours.
                long maxAge = (showingTrackInfo || showingInfo)
                        ? 0L
                        : 86400000L;
                requestLoad(maxAge);
            }
        } else {
            // The manager is already loading, so only a fresh start recomputes expandability, as
            // recreation restored it from the bundle; progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543562_track_types, R.array.Audio543562_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio543562_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track information and dialog 3 is the indeterminate progress shown while
     * it is fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so recreation does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the fetch also clears trackInfoItem and removes the cached dialog, so
                // a later showDialog(3) starts a fresh fetch in onPrepareDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is forced onto the action bar or removed according to showShareAction, and
     * the refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is held so startProgress and stopProgress can expand and collapse its action
        // view; a deferred progress request starts as soon as the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (showProgress) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The info fetch is cancelled and the blink timer stopped before the service reference is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int optionId = item.getItemId();
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode repeatMode;

        switch (optionId) {
            case R.id.share: {
                String text = "";

                // While the service has a prepared track, the share text comes from it, skipping
                // the no-track placeholder. A remote item adds its uri after a space.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if ((item1 != null) && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = getTrackLabel(playlist.getCurrentItem());
                    }
                }

                // When the label came out empty, the text falls back to listening_to with the
                // label from LabelResolver for labelIndex.
                String track = (text.length() == 0)
                        ? getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Saving the scroll position first lets restoreScroll in refreshAdapter return to
                // the same row once the expanded playlist arrives.
                saveScroll();
                requestExpand();
                eventName();
                getString(R.string.Audio543562_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543562");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            // The shuffle submenu items set the mode without a toast and leave handled false, so
            // the superclass also receives them.
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;

            // The repeat submenu items act only when a playlist exists and count as handled only
            // then.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScroll();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu radio item matching the current modes: SEQUENTIAL maps to off and any
     * other shuffle mode to on; ONE_TRACK and ALL_TRACKS map to their items and anything else to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * trackInfoItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing or empty title is replaced by the track_has_no_title string rather
                    // than hiding the row.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description each use the same rule: heading,
                // divider and text are visible when the value is non-empty and gone otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; scrolling earlier would be clamped to the unmeasured
                        // content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch depends on the item: a live stream uses StreamInfoTask2 when isNewHtml
            // accepts its uri and otherwise shows empty metadata at once; an asset is read through
            // AssetInfoTask; any other item uses StreamInfoTask on its uri.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543562TrackDownloadListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata2 empty = TrackMetadata2.empty();
                        showTrackInfo(item, empty);
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback listener = new Audio543562TrackMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // audio and uri a.mp3 open audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio543562TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to query, a failure runnable is posted and an analytics event
                // records the null item.
                if (handler != null) {
                    handler.post(new Audio543562TrackInfoFailedRunnable(this));
                }

                String event = "Error (AudioItem null)";
                Analytics.trackEvent("Audio", "Show Track Info", event);
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dimmer indicator colour and SHUFFLE keeps the
     * current drawable in the text colour; any other value is drawn like SEQUENTIAL and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = textColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both playlists, reshuffling each for SHUFFLE. The service's playlist is
     * reshuffled only when hasSameOrder reports it differs from this one, so an instance already
     * shuffled above is not shuffled twice. The mode is then persisted under PLAYLIST_MODE, which
     * getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getShuffleMode call.
                editor.commit();
            }
        }

        // A null or empty toast text shows nothing, which is how the options-menu paths stay
        // silent.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat icon in the indicator colour, ONE_TRACK the repeat-one icon in the
     * text colour, and ALL_TRACKS the plain icon in the text colour; the final colour filter is
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int color = indicatorColor;

            switch (repeatMode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = textColor;
                    break;

                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = textColor;
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio543562.this, R.attr.colorPrimary));
                    break;

                default:
                    break;
            }

            imageView.setImageDrawable(getResources().getDrawable(drawableId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first, then the local playlist, and the choice is persisted
     * under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are shown as alternatives. Pause appears only when the flag is true and the
     * service holds this playlist, so a service playing another playlist leaves the play button
     * visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A backColor of -1 leaves the controls background unchanged; the text colour is passed on,
     * where -1 means take it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backColor, int textColor) {
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543562_activity_title);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; other taps play the row
     * and record an analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getString(R.string.Audio543562_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543562");
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request so onRequestPermissionsResult can finish it later. With the storage
     * permission already granted the ringtone is set at once, with code 1 ringtone, 2 notification
     * and 3 alarm, and the pending request is cleared. Otherwise the system prompt is shown,
     * preceded by an explanation dialog when Android asks for a rationale.
     */
    private void checkStoragePermission(final int resultCode, int position) {
        pendingRequest = resultCode;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, which onRequestPermissionsResult maps back
                                        // to the ringtone type.
                                        ActivityCompat.requestPermissions(Audio543562.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    case Dialog.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        resultCode);
            }
        } else {
            switch (resultCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * A single Toast is reused and its text replaced, so quick mode changes update one message
     * instead of queueing several.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the flow when the user comes back.
     */
    private void checkSettingsPermission(final int resultCode, int position) {
        pendingRequest = resultCode;
        pendingIndex = position;
        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Entries are added only for a valid row. Each entry's group id names the action and its item
     * id carries the row position for onContextItemSelected; the track info entry needs a non-null
     * item and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * The row position comes back as the item id and the group id selects the action. Intents
     * built for pause, stop, download and delete are started together after the switch, and every
     * group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share the flow: the write-settings
                    // permission is checked first and the storage permission second, each step
                    // carrying the same request code.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            checkSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            checkSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            checkSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        // The share text comes from getTrackLabel, with the LabelResolver fallback
                        // when it is empty; a missing playlist or item gives an error toast
                        // instead of a chooser.
                        int errorId = 0;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);

                            if (item1 != null) {
                                String text = getTrackLabel(item1);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (intent == null) {
                            if (errorId != 0) {
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item is stored first because onPrepareDialog for dialog 3 reads
                // trackInfoItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getString(R.string.Audio543562_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543562");
                    break;

                // Pause and stop act only when the row is the service's current track in this same
                // playlist; auto-play is turned off and the intent is started after the switch.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                // For the service's current track the playback is rewound to 0 and the cached size
                // reset; for any other row only the cached size is reset. Rows are redrawn either
                // way.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Queues a download of a downloadable non-stream item, directly through the bound
                // cache service or, when it is not bound, with a DOWNLOAD intent started after the
                // switch.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;

                // Download then play: a PLAY intent for this row, carrying the playlist id,
                // manager prefix, title and a load PendingIntent for the saved playlist, is
                // wrapped in a PendingIntent that the cache fires when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents whose intents are equal and whose request
                            // codes match are treated as the same one and would be reused.
                            final int COMPLETION_INTENT_REQUEST_CODE = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null,
                                    Audio543562.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio543562_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio543562_PlaylistManager.createLoadIntent(Audio543562.this, "Audio543562_playlist.json");

                            int flags = 0;
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, flags);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent completionIntent = PendingIntent.getService(this,
                                    COMPLETION_INTENT_REQUEST_CODE, playIntent, flags);

                            if (completionIntent != null) {
                                if (cacheService != null) {
                                    String downloadUri = audioItem.uri;
                                    boolean overwrite = false;
                                    boolean autoPlay = true;
                                    cacheService.download(downloadUri, overwrite, autoPlay, completionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", completionIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getString(R.string.Audio543562_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio543562");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached copy through the bound service or, when unbound, with a
                // DELETE intent started after the switch; cancelling a download works only while
                // the cache service is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only the pause, stop, download and delete groups reach this point with an intent;
            // the share and download-then-play paths start their own.
            if (intent != null) {
                if ((groupId == 16) || (groupId == 17)) {
                    startService(intent);
                } else if ((groupId == 12) || (groupId == 19)) {
                    startService(intent);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void setTotalTime(String label) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme when one is set. indicatorColor, a secondary
     * shade derived from it, goes to the shuffle and repeat icons, and the text colour goes to
     * buttons and labels.
     */
    private void applyColors(int menuTextColor) {
        if (menuTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            textColor = menuTextColor;
        }

        indicatorColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and not a phone ringtone on a device without telephony. Only then does
     * SetRingtoneService get the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * The current index is set on the playlist, but the item is taken from the adapter, and
     * playback starts only when both the item and the service exist. Clearing trackTitleView makes
     * the next refreshControls replace the title with the service's now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // If the service is not yet bound the play intent is also used to bind, and
            // onServiceConnected will refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Builds the share text. For title Song, album Hits and year 1999 with no artist, the label is
     * Song (Hits, 1999). A remote item adds its uri after a space, and without a title the uri
     * alone is used. The result is always wrapped in the listening_to string, even when empty.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                boolean album, artist, year;
                album = false;
                artist = false;
                year = false;
                String albumName = item.album;
                String artistName = item.artist;
                String yearValue = item.year;

                if ((albumName != null) && (albumName.length() > 0)) {
                    album = true;
                }

                if ((artistName != null) && (artistName.length() > 0)) {
                    artist = true;
                }

                if ((yearValue != null) && (yearValue.length() > 0)) {
                    year = true;
                }

                String additional = "";

                // With only an artist and a year the suffix is " (Ann, 2001)", and with only a
                // year it is " (2001)"; an artist is listed after an album, separated by a comma.
                if (album || artist || year) {
                    additional = " (";

                    if (album) {
                        additional += albumName;

                        if (artist) {
                            additional += ", " + artistName;
                        }

                        if (year) {
                            additional += ", " + yearValue;
                        }
                    } else {
                        if (artist) {
                            additional += artistName;

                            if (year) {
                                additional += ", " + yearValue;
                            }
                        } else {
                            if (year) {
                                additional += yearValue;
                            }
                        }
                    }

                    additional += ")";
                }

                label = title + additional;

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                }
            } else {
                // An item with no title falls back to its uri alone, with no extra uri appended
                // for remote items.
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    label = item.uri;
                }
            }
        }

        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * statusText is recorded even when the view is missing, because it is saved in the bundle and
     * compared with the no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and use the row saved in pendingIndex;
     * the pending state is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Creates the adapter once, with this activity as both listeners, and afterwards only swaps
     * its playlist; the saved scroll position is then restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio543562));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Auto-play runs only while the service is stopped, or is paused on another playlist, so
        // a track already playing from this playlist is not restarted. autoPlayTrack is consumed
        // whether or not it played.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * maxAge, in milliseconds, is passed to the manager with the playlist file name; 0 is used
     * when info was showing and 86400000 ms, 24 hours, otherwise.
     */
    private void requestLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.action.LOAD",
                null, this, Audio543562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543562_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A fresh playlist with the same key, expand mode and persisted modes is handed to the manager
     * statically, and the resource array ids let it expand and then save. Refresh progress runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestExpand() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio543562_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio543562/playlist_75";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio543562_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543562_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543562_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543562_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543562_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543562_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Mode preferences live in this named file, apart from the activity-private preferences that
     * restoreScroll and saveScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preferences win; the playlist's mode and then the service's mode are used only when
     * nothing could be loaded, with OFF last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    /**
     * An absent key reads as OFF. Enum valueOf throws IllegalArgumentException when the stored
     * string is not a constant name; the shuffle loader behaves the same with SEQUENTIAL as its
     * default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value; the
     * callers here pass only those three.
     */
    private String getRingtoneLabel(int rtType) {
        int labelId = 0;

        switch (rtType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + rtType);
        }

        return getString(labelId);
    }

    /**
     * Scrolls to the first row saved by saveScroll, or to row 0 when nothing is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and, when a playlist
     * exists, its player state name and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * For an expandable playlist the saved status decides: EXPANDED expands again, SAVED reloads
     * with a 24 hour allowance, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543562_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                requestExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The dialog's scroll offset is read live only while the info dialog is shown; the other
     * fields are written as they stand so onCreate can rebuild the dialog and progress state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent and player type 0 only when not bound and no bind is pending. The
     * null checks on the receiver fields keep repeated onStart calls from registering twice, and
     * refreshControls shows the disabled state until the binding connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * The playlist is saved unless a save is already running. Unbinding and unregistering mirror
     * onStart, and the cached views are cleared so the next refreshControls and setTrackTitle find
     * them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543562_PlaylistManager.isSaving(this)) {
            requestSave();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; it gates the
     * controls and the service receiver.
     */
    private boolean isServicePlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cache file counts as present only with the service bound and a non-empty path whose mapped
     * file exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Broadcasts are ignored while the service holds a different playlist. State changes update
     * the bar, labels, buttons and blinking; position changes move the bar; text changes and
     * errors set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaying()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();

                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, so the user can pause before
                        // playback begins.
                        updatePlayButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshControls reloads duration and position and restarts the progress
                        // loop for the new playback.
                        refreshControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not the placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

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
     * Handles the manager's results. A loaded or expanded playlist replaces the local one, gets
     * the persisted modes, is synced to the service, and is shown; not loaded triggers an
     * expansion; an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests whether the service had no
                // playlist or held the old one.
                boolean needsReset = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio543562_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again; the expanded path skips this because the
                    // expand request asks the manager to save after expanding.
                    requestSave();

                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // A paused service restarts the blinking, as it does on connection.
                    if ((audioService != null) && isServicePlaying()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestExpand();
            } else if ("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsReset = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio543562_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopProgress();
            } else if ("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.Audio543562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    switch (state) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * Both callers have already assigned it to playlist, so the isIdentical test compares the
     * service's playlist with the new one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdentical(playlist)) {
                    boolean isEqual = servicePlaylist.isSamePlaylist(newPlaylist);

                    if (!isEqual) {
                        return;
                    }

                    // If the service's index still points at its current item, that index is
                    // applied to the new playlist; otherwise the item is looked up by indexOf,
                    // then by uri. Example: a service at index 4 whose item no longer sits there,
                    // and which the new playlist holds at 5, leads to index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied even when the playlists are identical,
                // before the new playlist is handed to the service with start index 0.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html, so a null uri also leads to empty
     * metadata.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBad7Html);
    }

    /**
     * The task fields are cleared at once, while the UI work is posted to the main thread, where
     * the progress dialog is removed and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata2 metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String delim = System.getProperty("line.separator");

                    // Null or empty metadata gives a title-only dialog with a blank shoutcast
                    // section. Otherwise a song title is appended after a blank line, e.g. "Radio"
                    // then "Song", and the status, listener, peak, max and bitrate lines are
                    // joined with the platform line separator.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-zero status selects the online string and zero selects offline.
                        final int resourceId =
                                (metadata.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline;

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delim + delim + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                getString(resourceId) + delim
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + delim
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + delim
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + delim
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String event = "Valid 7.html";

                    if (!isNewHtml(item.uri)) {
                        event = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * Reconciles cache entries for each playlist item with the files on disk and the service's
     * playback, returning whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio543562 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // The loop stops early when the task is cancelled; entries whose uri the cache does
            // not hold are skipped by the cache checks.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean ALLOW_CACHING = CacheSettings.isCacheEnabled();
                final boolean ALLOW_DOWNLOADS = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the current item is
                    // AudioItem.empty(), so no row of this playlist matches it.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isSame = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flagged entry is unflagged when caching is disabled or its
                                // file is gone; an unflagged DOWNLOADED entry is flagged when its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean downloaded = ALLOW_CACHING && activity.cacheFileExists(cacheItem.fileName);

                                    if (!downloaded) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = ALLOW_CACHING && activity.cacheFileExists(cacheItem.fileName);

                                        if (downloaded) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, QUEUED downloadable items are
                                // enqueued again; PLAYING or STREAMING entries that are not the
                                // service's current item become STOPPED.
                                if (ALLOW_DOWNLOADS && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isSame) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left alone in any other
                            // state.
                            if (samePlaylist && isSame) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else { // Service not currently available
                    // Without a bound audio service only the cached flags and DOWNLOADED states
                    // are reconciled; playback states are not touched.
                    int count = activity.playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean downloaded = ALLOW_CACHING && activity.cacheFileExists(cacheItem.fileName);

                                    if (downloaded) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean downloaded = ALLOW_CACHING && activity.cacheFileExists(cacheItem.fileName);

                                    if (downloaded) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
