/*
 * Runs the audio playlist screen: it lists tracks, drives the bound playback service through
 * intents, and mirrors that service's state in the seek bar, title, play/pause buttons and a
 * blinking position text. A playlist is built directly from resource arrays, or is requested from
 * the playlist manager service by load and expand intents and received back as local broadcasts in
 * PlaylistManagerReceiver. That receiver installs the playlist, reconciles it with the service's
 * playlist and refreshes the list. Playback broadcasts arrive in AudioServiceReceiver, which
 * ignores them unless the service holds this screen's playlist. Service bindings and receivers are
 * set up in onStart and torn down in onStop, and shuffle and repeat modes are persisted in shared
 * preferences. Row context menus lead to setting ringtones (gated by write-settings and storage
 * permissions), sharing, a track info dialog and cache downloads.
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
 * Implements the control-button click listener and the adapter's row callbacks: long-pressed rows
 * build their menu through onCreateItemContextMenu, and tapped rows start playback through
 * onItemClick.
 */
@SuppressWarnings("ConstantConditions") public class Audio543591 extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

    /**
     * Name of the saved playlist file; the same name goes into save, load and expand requests and
     * into the load intent packed for cache-triggered autoplay, so these all refer to one file.
     */
    final private static String PLAYLIST_FILENAME = "Audio543591_playlist.json";
    /**
     * Cache file the cache service is switched to on connection; the legacy name on the next line
     * is merged into it right after.
     */
    final private static String CACHE_FILENAME = "audio_cache.dat";
    final private static String CACHE_FILENAME_LEGACY = "Audio543591_cache.dat";

    /**
     * Request code for the system write-settings screen, handled in onActivityResult. Storage
     * permission requests use the ringtone type 1 to 3 as their code instead, so this value must
     * stay outside that range.
     */
    final private static int REQUEST_CODE_READ_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * Set from the cache binder on connection; several context menu actions fall back to starting
     * the cache service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Turned on only by onServiceConnected and off by onStop or a disconnect; onStart binds the
     * cache service while this is false.
     */
    private boolean cacheBound;

    /**
     * Null until the playback service connects and again after onDestroy; the code reaching it
     * checks for null, often through isServicePlayingOurPlaylist.
     */
    private AudioService audioService;

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track whose info the progress dialog is fetching; saved and restored with the instance state
     * so the fetch can be restarted after recreation, and cleared once the info dialog is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    private Playlist playlist;

    /**
     * Stays -1 in the code here and is passed to LabelResolver.getLabel to build fallback share
     * text.
     */
    int currentTrackIndex = -1;

    private CacheSyncTask cacheSyncTask;

    private PendingAction cacheHandle;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track row kept while the user passes
     * through the settings screen or the permission dialogs; -1 means no request is pending, and
     * each outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as a translucent white placeholder and are replaced by applyThemeColor(-1)
     * at the end of onCreate; primaryColor tints active controls and indicatorColor tints inactive
     * shuffle and repeat icons.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true on connection, while bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a connection is still pending;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches: the context menu adds an entry only while its switch is on and
     * onContextItemSelected checks it again, and shareActionEnabled decides whether the toolbar
     * share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True when the playlist is managed by the playlist manager service (loaded, expanded and
     * saved as a file) rather than built in place from resource arrays; kept across recreation in
     * the instance state.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack comes from the AutoPlayTrack launch extra on a fresh start; it and
     * pendingAutoPlay are consumed by whichever of onServiceConnected and refreshList first runs
     * with both a playlist and a service, and are then reset so the track is not started twice.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Track info dialog state: the text fields and scroll offset are saved in onSaveInstanceState
     * and restored in onCreate so dialog 2 can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track uri by isNewHtml to decide whether a live stream's info is fetched;
     * volatile, so a write on any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * startProgressWhenReady remembers a refresh animation requested before the options menu
     * existed; needRefreshAction decides whether the refresh menu item is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int controlsBgColor;

    /**
     * Static, so one gate instance is shared by every instance of this activity.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; code compares it
     * with the no_track string to tell a placeholder from real text, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Toggled on each blink tick to alternate the position text between visible and invisible.
     */
    private boolean positionBlinkOn = false;

    // helper functions for auto-playing a track

    private void playTrack(int trackNum) {
        // Starts playback of a row: marks it current in this screen's playlist, hands the whole
        // playlist to the service and sends a play intent carrying the index. Nothing is sent when
        // the adapter is missing, the row has no item or the service is not connected yet.
        int trackIndex = trackNum;

        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // The adapter exists only after refreshList has installed it, so an early call finds no
        // item and plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex and auto-play are reset before the intent so the service starts at the
            // index in the extra rather than an earlier setting.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again and lets
            // updateControls refill the title from the service.
            titleText = null;
            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which calls updateControls; otherwise the controls are refreshed
            // right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // helper functions to set track title for simple display and update controls (mainly for progress indicators)

    private void setPositionText(String text) {
        // The control views live in an inflated stub and may be absent, so these setters look a
        // view up on first use and skip the update when it is not found.
        if (positionText == null) {
            positionText = findViewById(R.id.time_current);
        }
        if (positionText != null) positionText.setText(text);
    }

    private void setTotalTime(String text) {
        if (durationText == null) {
            durationText = findViewById(R.id.time_total);
        }
        if (durationText != null) durationText.setText(text);
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so the text is kept for the instance state and for
        // placeholder checks even without a title view.
        statusText = title;

        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) titleText.setText(title);
    }

    /**
     * Shows exactly one of the play and pause buttons; pause appears only when the service is
     * playing and holds this screen's playlist, so another playlist's playback shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // the pause button is only shown while our own playlist is playing
        boolean showPause = isPlaying && isServicePlayingOurPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the playback controls from the service: disabled and zeroed when the service is
     * absent or holds another playlist, otherwise max and position taken from the service and a
     * one-second refresh loop started while playing. The seek bar is looked up again each call
     * because onStop drops it.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Both the disabled case and the active case end by redrawing state, so the list also
        // redraws here to drop row state that belonged to a previous session.
        if (audioService == null || !isServicePlayingOurPlaylist()) { // service not bound or playing a different playlist, disable seekbar and clear position and time
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setPositionText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when there is no title view yet, no text, or the no_track
            // placeholder, so an error message or broadcast text already on screen is not
            // overwritten.
            if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress;

            // A position or duration of -1 is treated as unknown and shown as 0:00; for example a
            // duration of 185000 ms is formatted by TimeFormatter for the total time.
            progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setPositionText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setPositionText("0:00");
            }

            progress = audioService.getDuration();
            if (progress != -1) {
                setTotalTime(TimeFormatter.format(progress));
            } else {
                setTotalTime("0:00");
            }

            // progressUpdater reposts itself each second while playing, so posting it once here
            // starts the loop.
            if (audioService.isPlaying()) {
                // update ui 1s from now and adjust position from then on
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on each call; it reacts only to drags by the user.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the setProgress calls made by the updater and the
                // receivers, so programmatic position changes do not seek back into the service.
                if (fromUser) {
                    if (audioService != null) {
                        // Seeks only when the service holds this screen's playlist, but the
                        // position label follows the drag whenever a service is connected.
                        if (isServicePlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setPositionText(TimeFormatter.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Refreshes the seek bar and position label from the service and reposts itself one second
     * later while the service is playing; the loop ends when playback stops, or when onStop has
     * dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                } else {
                    // A -1 position means unknown; the label shows 0:00.
                    seekBar.setProgress(position);
                    setPositionText("0:00");
                }

                if (audioService.isPlaying()) {
                    // update ui 1s from now and adjust position from then on
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    // animations

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Runs on each blink tick; INVISIBLE rather than GONE keeps the label's space so the
            // controls do not shift while it flashes.
            if (positionText != null) {
                if (positionBlinkOn) {
                    positionText.setVisibility(View.VISIBLE);
                } else {
                    positionText.setVisibility(View.INVISIBLE);
                }
                positionBlinkOn = !positionBlinkOn;
            }
        }
    });

    /**
     * Started when playback is paused on this screen's playlist, so the position flashes.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and makes the label visible again so it is not left hidden halfway through a
     * blink; when the label view has not been found the timer is left running.
     */
    private void stopBlink() {
        if (blinkTimer != null && positionText != null) {
            blinkTimer.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the refresh progress by expanding the refresh action view; before onCreateOptionsMenu
     * has stored the item, only a flag is set and the menu creation starts it.
     */
    private void startRefreshAnimation() {
        // without the menu item yet, start once the options menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a menu created later does not
     * start a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and label back to zero, used when the service reports Stopped.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }

    /**
     * Reads both modes through the preference-first fallback chain, so icons match what was last
     * saved.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Playback service connection: stores the service, refreshes the controls and reconciles the
     * two playlists before any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference can still yield null, which is why the steps below check
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isServicePlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // active service is playing our track and paused, so we were paused before
                startBlink();
            }

            // Playlist reconciliation: a service without a playlist gets this one; a service
            // holding the same playlist has its instance adopted here and in the adapter, so both
            // share one current index and state; a different playlist is left playing and this
            // screen's controls stay disabled.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) { // the playlists are the same
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit track from the launch intent takes priority over pendingAutoPlay;
                // both are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // if audioService already has a playlist and a track is playing, this will replace what's playing
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed after the playlist step because the mode getters can fall back
            // to playlist or service values that may only now be available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Cache service connection: switches the service to the current cache file and then merges the
     * legacy cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME_LEGACY);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropped together with the binding so no action is left attached to a disconnected
            // service.
            cacheHandle = null;
        }

    };

    // context menu for list

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds a row's context menu; each entry encodes the action in its group id (1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 track info) and the row index in its item id, which
        // onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry is offered only when the row has an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the switch and a telephony-capable device, since setting a ringtone
        // on a device without a phone radio is refused later anyway.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio543591_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543591");
    }

    @Override
    public void onClick(View view) {
        // Dispatches control buttons by view id. Play resends the whole playlist with its current
        // index (0 without a playlist); prev and next go to the service only when it holds this
        // playlist, otherwise they just move the local current index and redraw the list.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index of this screen's playlist, not the service's, decides which
                // track starts.
                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio543591_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543591");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingOurPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // No playback is started here; only the highlighted current row moves.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two states and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index from the context menu, so -1 means a menu item that
        // did not come from a row and is passed on unchanged.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

        // Sound types first need permission to modify system settings; with it the flow moves on
        // to the storage permission, without it the settings screen is offered, and both paths
        // keep the type and row as pending.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                } else {
                    requestSettingsPermission(1, trackIndex);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                } else {
                    requestSettingsPermission(2, trackIndex);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                } else {
                    requestSettingsPermission(3, trackIndex);
                }
            }
            break;
        case 4:
            if (shareContextEnabled) {
                // Share builds a plain-text send intent from the row's item; with no playlist or
                // item a toast is shown and nothing is started.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String nowPlayingText = "";
                        nowPlayingText = buildNowPlayingText(audioItem);
                        // Falls back to a generic label when the built text is empty.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentTrackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads it to start the info fetch.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Download-and-play: the play intent is wrapped in a PendingIntent that the cache service
        // fires once the file is ready, together with a PendingIntent that reloads the playlist
        // file so the service can rebuild the playlist. Live streams and items that are not
        // downloadable are skipped.
        case 11:
            // if caching this track, launch service to start playing when ready
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // PendingIntent.getService with flags 0 returns an existing matching
                    // PendingIntent with its old extras, so a fresh request code per call keeps
                    // this track's extras from being replaced by an earlier request's.
                    int requestCode = IdGenerator.next();
                    // Local copy of the field used for the playlist id extra.
                    Playlist playlist = Audio543591.this.playlist;
                    String title = audioItem.title;

                    Intent playServiceIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                    playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                    playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    if (playlist != null) playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                    playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543591_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                    }
                    Intent playlistRequestIntent = Audio543591_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistRequestIntent, 0);
                    playServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                    PendingIntent intent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                    if (intent != null) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise an explicit intent starts the service with the same uri and
                        // autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, intent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", intent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getString(R.string.Audio543591_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio543591");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a download without autoplay, with the same live-stream and downloadable checks as
        // above.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent cacheIntent;
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        cacheIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without it the action does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(trackIndex);

            getEventName();
            getString(R.string.Audio543591_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio543591");
            break;
        // Pause, stop and rewind act only when the service holds this playlist and the chosen row
        // is its current track, so they do not disturb another row or playlist.
        case 16: // pause
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean trackContained = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                if (trackContained) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean trackContained = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                if (trackContained) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Rewind seeks to the start when the row is the playing track; in both cases a bound cache
        // service has the item's recorded size reset to 0, and the list is redrawn when anything
        // changed.
        case 18: // rewind to the start
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean trackContained = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                boolean refreshListView = false;
                if (trackContained) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                    }
                    refreshListView = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                    refreshListView = true;
                }
                if (refreshListView) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the item's cached copy, directly through the bound service or by starting it
        // with a delete intent.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    Intent cacheIntent;
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        cacheIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Returning true marks the context item as consumed so it is not passed on.
        return true;
    }

    /**
     * Tints the controls: -1 means take the text color of the toolbar theme, and if that theme
     * attribute is missing primaryColor keeps its previous value. indicatorColor starts as
     * primaryColor and is replaced by the theme's secondary color when the toolbar theme resolves.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = newColor;
        }

        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // SRC_IN replaces the icon's pixels with the tint while keeping its shape.
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * A background color of -1 leaves the controls' background untouched; the theme color is
     * always passed on.
     */
    @Override
    protected final void applyColors(int newControlsBgColor, int newThemeColor) {
        if (newControlsBgColor != -1) {
            controlsBgColor = newControlsBgColor;

            LinearLayout controlLayout;
            controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsBgColor);
            }
        }

        applyThemeColor(newThemeColor);
    }

    /**
     * Both buttons share one handler, which tells them apart by the which argument; cancelling by
     * back or outside touch goes to the separate cancel handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Asks the user to allow system settings changes: OK opens the system write-settings screen
     * for this app's package, and the result returns to onActivityResult; cancel, dismissal or any
     * other button clears the pending request.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                    startActivityForResult(intent, REQUEST_CODE_READ_WRITE_SETTINGS);
                    break;
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Asks for external storage write access, using the ringtone type (1 to 3) as the request code
     * so onRequestPermissionsResult knows which sound to set; if already granted the sound is set
     * immediately and the pending request cleared.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits behind a
            // confirmation dialog; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRingtoneType still holds the type given to this method, so it
                            // serves as the same request code.
                            ActivityCompat.requestPermissions(Audio543591.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(Audio543591.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
            case 1:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Back from the write-settings screen: if permission is now granted the flow resumes at the
     * storage step with the saved type and row, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_READ_WRITE_SETTINGS:
            if (canWriteSettings()) {
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                   requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
               }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types; an empty grantResults, as when the prompt is
     * interrupted, counts as a refusal. The pending values are cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingTrackIndex;
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingTrackIndex;
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingTrackIndex;
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shuffle on uses the full primaryColor; off uses the subdued indicatorColor with the plain
     * shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SHUFFLE:
                color = primaryColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's playlist, updates the icon, saves
     * the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point to the same adopted instance, it was already shuffled
                // above and has the same order, so it is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadShuffleMode parses back;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK use primaryColor, OFF and
     * unknown modes use indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (mode) {
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon and saves the mode
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        if (audioService != null) {
           audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String userMessage) {
        if (userMessage != null && userMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(userMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It refuses without mounted external storage,
     * without a valid item, for live streams, and for ringtones on devices without telephony, each
     * with its own toast.
     */
    private void setSoundFromTrack(int i, int soundType) {
        boolean canWriteToStorage = isExternalStorageMounted();
        if (canWriteToStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // start service to do long operation in background
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names one of the three RingtoneManager types for messages; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the cache path exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Ends a track info fetch: the task and pending item are cleared, then on the UI thread the
     * progress dialog is removed and the info dialog shown with its scroll reset to the top.
     * Posting lets callers on other threads use it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String category = "Audio";
                    String action = "Show Track Info";
                    // The analytics label depends on whether the uri matches lastBadHtml.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(category, action, label);
                }
            });
        }
    }

    /**
     * Returns the constant "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fills the info dialog fields from an item and optional metadata. Without metadata only the
     * title and description are set and the statistics text is empty; with metadata a song title
     * is added after a blank line (title "Radio" and song "Tune" give "Radio", blank line, "Tune")
     * and the statistics are built one line each. Artist, album and year are emptied so their
     * sections are hidden.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        StringBuilder sb = new StringBuilder();

        // The empty metadata is recognised by identity with TrackMetadata2.empty().
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = item.title;
            sb.setLength(0);
        } else {
            String lineSeparator = System.getProperty("line.separator");

            sb.setLength(0);
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator;
                trackInfoTitle += lineSeparator;
                trackInfoTitle += metadata.getSongTitle();
            }

            sb.setLength(0);
            // Any non-zero status selects the online text.
            int stringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            sb.append(getString(stringId));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
        }

        trackInfoShoutcast = sb.toString();
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * save service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.SAVE", null, this, Audio543591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio543591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests loading the playlist file; maxAgeMillis limits the accepted age, and the callers
     * pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.LOAD", null, this, Audio543591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts and the
     * parentheses when all three are empty; remote items get their uri appended, and an item
     * without a title uses its uri alone. Example: title "Song", no artist, album "Best", year
     * "1999" give "Song (Best, 1999)". The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                boolean isStream = audioItem.isRemote();
                if (isStream) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText );
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a skeleton
     * playlist with the key, modes and owner class is placed in the manager's static slot first,
     * and the manager is told to save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543591_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543591/playlist_102";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio543591_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543591_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543591_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543591_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543591_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and afterwards just receives
     * the new playlist, then the saved scroll position is restored and any pending autoplay is
     * considered.
     */
    private void refreshList() {
        if (playlistView == null) return;

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio543591);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a session already playing is not interrupted; the launch request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns before the flag reset below.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this shared file holds the repeat and shuffle modes, separate from
     * the activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * loadRepeatMode returns a saved value or OFF whenever preferences exist, so the playlist and
     * service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * if none was saved.
     */
    private void restoreListPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", index);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) together with the
     * playlist's player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = 0;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // keeps the service's playlist in step with ours, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its place. If the service holds a
        // different playlist it is left alone; if it holds an equivalent but not identical one,
        // the current track is carried over by index when the item there still matches the
        // service's current item, else found in the new list by item and then by uri. Example: the
        // service is at index 3 but its item now sits at index 5, so indexOf gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already assigned the new playlist to the field, so this compares
                // the service's playlist with the new one.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reflects whether it
                // is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped; used
     * to decide whether service broadcasts and controls apply to this screen.
     */
    private boolean isServicePlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543591_activity_title);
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

    /**
     * Before API 23 the settings permission is granted at install time, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is treated as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and the service's
     * playback state, then redraws the list if anything changed. The activity field must be set
     * before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio543591 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean cacheEnabled;
            boolean autoDownload;

            if (activity.playlist != null && activity.audioCacheService != null) {
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is compared instead,
                    // so no row counts as the playing one.
                    AudioItem playingItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i, count = activity.playlist.size();

                    for (i = 0; i < count; i++) {
                        // Cancellation is checked before each row so cancel(true) from onStop ends
                        // the loop between rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean samePlaylistSamePosition = item.isSameAs(playingItem);

                        // update cache state
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A row flagged as cached loses the flag when caching is off or
                                // its file is missing; a finished download gains the flag when its
                                // file exists and otherwise drops back to NONE.
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows are downloaded only with auto-download on and never for
                            // live streams; playing or streaming marks on rows that are not the
                            // service's current item become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // start download for audio items in queue
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // playing/streaming, and not currently playing track or no longer playing, so change cache state
                                if (!playingSamePlaylist || !samePlaylistSamePosition) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves it as set above.
                        if (playingSamePlaylist) {
                            if (samePlaylistSamePosition) {
                                // currently playing or paused track
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setItemStatus(uri, state);
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setItemStatus(uri, state);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags and downloaded states are
                    // reconciled.
                    int i, count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // update cache state
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed into a Boolean and cast back in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // Redraws only when the pass changed something and the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives playback broadcasts; every one is ignored unless the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingOurPlaylist()) return;

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String nameOfState = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant, otherwise valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(nameOfState);

                switch (state) {
                // updateControls restarts the one-second position loop for the new playback.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                case Stopped:
                    resetPosition();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // A stopped player clears the title unless the no_track placeholder is already
                    // showing.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // While preparing, the pause button is shown and the position reset, with the
                // title taken from the service.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setPositionText("0:00");
                    break;
                default:
                    break;
                }

                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position arrives in milliseconds, the same unit as the seek bar's
                    // progress.
                    int milliseconds = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setPositionText(TimeFormatter.format(milliseconds));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; text arriving while the service is
                // stopped blanks the title instead, unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives playlist manager results: a loaded or expanded playlist is installed and reconciled
     * with the service, a missing saved playlist triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // get current playlist, and if it's the same one we're using, hand the new one to the service
                boolean isSamePlaylist = false;
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as the same.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = true;
                }
                // The modes are read before the field is replaced because their fallback consults
                // the current playlist.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio543591_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // isSamePlaylist is true only with a connected service, so audioService is
                    // non-null here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isServicePlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // active service is playing our track and paused, so we were paused before
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio543591_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even if the manager produced no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The status extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads launch extras
     * on a fresh start and then obtains a playlist: loaded through the manager if expandable,
     * built directly from resources if not, or left to a manager request already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543591_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View inflater = musicControls.inflate();
            if (inflater == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean showingAnyDialog;
        // A restored pending track item counts as an open dialog, which makes the playlist load
        // below accept a saved file of any age.
        if (savedInstanceState != null) {
            showingAnyDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingAnyDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingAnyDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingAnyDialog = false;
        }

        // handle parameters
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not replay
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist, and a running expansion just restarts the refresh
        // animation.
        if (!Audio543591_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543591_track_types, R.array.Audio543591_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a restored dialog needs the saved playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !showingAnyDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543591/playlist_102";
                expander = expander.addTracks(
                        this,
                        R.array.Audio543591_track_files,
                        R.array.Audio543591_track_titles,
                        R.array.Audio543591_track_descriptions,
                        R.array.Audio543591_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; on a fresh start both are derived
                // from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543591_track_types, R.array.Audio543591_track_files);
            }
            if (Audio543591_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the colors of the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept for onPrepareDialog to fill and for onSaveInstanceState to
            // read the scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // a later showDialog(3) creates a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section is shown only when its text is non-empty; dialog 3 starts the
        // fetch for pendingTrackItem.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so the method ends here.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses how track info is fetched: a live stream whose uri differs from lastBadHtml
            // uses StreamInfoTask2, while a matching one shows the empty-metadata dialog at once;
            // an asset is read through a file descriptor, and anything else is fetched by uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio543591TrackInfoDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata2.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataCallback listener = new Audio543591TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins folder and uri: folder "music" and uri "a.mp3" give
                        // "music/a.mp3", while an empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio543591TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item, the progress dialog is removed and a toast says so.
            if (uiHandler != null) {
                uiHandler.post(new Audio543591TrackInfoUnavailableRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is stored only when refreshing is offered, and an animation requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; repeat
        // defaults to the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Refresh saves the scroll position first so the list returns to it after the new playlist
        // arrives.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio543591_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543591");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat choices need a playlist; without one the item is passed on to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share: {
            String nowPlayingText = "";
            // With a prepared service the share text comes from its now-playing text plus the uri
            // of a remote item; otherwise it is built from this playlist's current item, and empty
            // text falls back to a generic label.
            if (audioService != null && audioService.isPrepared()) {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0
                        && !serviceText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, serviceText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, LabelResolver.getLabel(this, currentTrackIndex)) : nowPlayingText;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // Shuffle choices report unhandled, so the superclass also sees the selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the playback and cache services, registers the three receivers with the local
     * broadcast manager and shows the controls in their current state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver once per start; onStop unregisters them and sets
        // them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the disabled controls.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so a later refreshList can restore it.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds
     * both services and unregisters the receivers, so no callbacks reach the stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio543591_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateControls look them up again and refill
        // the title.
        titleText = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The info dialog's scroll offset is read live from its view; the other fields hold the values
     * last set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On restart an expandable playlist is refreshed: an EXPANDED status leads to a new expansion,
     * a SAVED status to a load accepting files up to 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543591_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels an unfinished info fetch, stops the blink timer and drops the service reference
     * before the superclass tears down the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
