/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, seek, shuffle and repeat requests to a bound AudioService, then mirrors
 * that service's state back into the controls. The playlist comes either straight from resource
 * arrays or from Audio543584_PlaylistManager, which loads, expands and saves it and replies
 * through local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes all of this. Context-menu actions cover track info, downloads,
 * sharing, and a permission chain that ends in SetRingtoneService.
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
 * Receives clicks on the control buttons through onClick, and row clicks and row context-menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu. Its three inner
 * receivers are created and registered in onStart and unregistered in onStop, so broadcasts only
 * reach a started activity.
 */
public class Audio543584 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Handles Audio543584_PlaylistManager replies. LOADED and EXPANDED both swap in the manager's
     * current playlist, keep the user's shuffle and repeat modes, and hand the list to the service
     * when the service was on the old list. NOT_LOADED falls back to expanding from resources.
     * ERROR stops the refresh spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playerPlaying is computed before the playlist field is replaced, so it compares the
            // service against the old list. It is also true when the service has no playlist yet,
            // which lets the loaded list become the service's list.
            if ("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If service is playing the same playlist, hand it the replaced playlist afterwards
                boolean playerPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null result leaves the activity's list, adapter and controls exactly as they
                // were. Only a non-null list is adopted.
                Playlist thePlaylist = Audio543584_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    // The file's stored modes are overwritten with the modes captured just above,
                    // so a reload never changes the shuffle or repeat setting the user currently
                    // sees.
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge found playlist with the service's playlist, if present
                    mergeServicePlaylist(playlist);

                    // refreshList gives the new list to the adapter, restores the saved scroll
                    // position, and may start a pending auto-play. It must therefore run after the
                    // field assignment above.
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Save any changes to the playlist file
                    savePlaylist();
                    // playerPlaying was taken from the previous list. The service therefore
                    // receives the freshly loaded list, with its start offset reset, only when it
                    // was playing or holding the same list, or when it had none at all.
                    if (playerPlaying) {
                        audioService.setPlaylist(playlist);
                        // Reset progress of current track to 0
                        audioService.startIndex = 0;
                    }

                    // Rebinds the seek bar and labels to the service, because the playlist
                    // identity may have changed which list isPlayingPlaylist matches.
                    updatePlayerUi();

                    // A paused player on this list is shown by a blinking elapsed-time label. The
                    // blinking is restarted here after the reload has redrawn the controls.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else
            if ("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Problem loading playlist, so expand it instead
                expandPlaylist();
            } else
            if ("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If service is playing the same playlist, hand it the replaced playlist afterwards
                boolean playerPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist thePlaylist = Audio543584_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge found playlist with the service's playlist, if present
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Unlike the LOADED branch, nothing is saved here. The expand request built in
                    // expandPlaylist passes SAVE_AFTER_EXPANDING as true, so the manager writes
                    // the file itself.
                    if (playerPlaying) {
                        audioService.setPlaylist(playlist);
                        // Reset progress of current track to 0
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not getCurrentPlaylist returned a list, so the spinner started
                // by expandPlaylist always ends once the expansion reply arrives.
                stopRefreshAnimation();
            } else
            if ("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else
            if ("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException on text that names no constant. Only ERROR_EXPANDING
                // has an effect: it ends the spinner started in expandPlaylist.
                String statusStr = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing to do for either result
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: playback state changes, position ticks,
     * now-playing text and error messages. Every broadcast is dropped while the service is working
     * on another playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingPlaylist also returns false while the service is unbound or no playlist
            // exists yet, so such broadcasts are ignored as well.
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts if we are not playing our playlist
                // right now.
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                // The extra STATE is the new state of the player.
                String stateStr = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name. Enum.valueOf throws on null or
                // unknown text, so a broadcast without this extra would crash the receiver.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // The player is playing.  Disable blinking.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The player is paused.  Enable blinking.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // updatePlayerUi runs again has to find the view afresh.
                    case Stopped:
                        // The player is stopped. Disable blinking.
                        if (seekBar == null) {
                            // try looking it up again.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it isn't already the no-track
                            // placeholder, so a stop never replaces that placeholder with an empty
                            // label.
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // The player is preparing to play. Disable blinking.
                        if (audioService != null) {
                            // While preparing, the service already knows which track is next, so
                            // its now-playing text replaces whatever title was shown before.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Whichever state arrived, every row is rebound afterwards, so row content that
                // depends on the player's state is redrawn together with the controls.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seekBarLocal = seekBar;

                if (seekBarLocal != null) {
                    // The progress value is used both as the seek bar position and, through
                    // TimeFormatter, as the elapsed-time label, so it must use the same units as
                    // the maximum that updatePlayerUi sets from getDuration.
                    int progress = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBarLocal.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else
            if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set new now playing text in label
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track placeholder. When the service is
                // stopped and a real title is showing, the new text is replaced by an empty
                // string, so a stopped player shows a blank title rather than a stale one.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else
            if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else
            if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // The error text is shown in the title label. A null message leaves the current
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show error as the now playing text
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

    private static boolean firstStart = true;
    /**
     * Static, so one instance serves every Audio543584; shouldShowAds queries it with the key
     * "none".
     */
    private static MivorioActivity.AdGate featureCheck = new MivorioActivity.AdGate();

    private int controlsColor;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls as its last step.
     * tintColor ends up equal to accentColor unless the toolbar theme supplies a secondary color.
     */
    private int accentColor = -536870913; // Accent color, can be set without toolbar / theme
    private int tintColor = -536870913;

    private final Handler handler = new Handler();
    /**
     * Holds the last text passed to setTrackTitle, even when the label view is missing. It is
     * saved across recreation, and several branches compare it with the no-track string to decide
     * whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PendingAction loadingTask;

    private Playlist playlist;

    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshSpinning
     * remembers a spinner request made before that item existed, so onCreateOptionsMenu can start
     * the spinner later. Both values survive recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshItem;

    /**
     * True when the track list is resolved through the playlist manager rather than built
     * directly. It gates saving the playlist in onStop and reloading or re-expanding it in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    /**
     * Binds the shared audio cache. On connection the general cache is selected first and this
     * activity's manifest is merged into it second, so per-track cache state from the context-menu
     * actions lands in the shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when we have a connection to the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Select the cache and merge in this activity's cache manifest
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio543584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected
            cacheBound = false;
            // On an unexpected disconnect, audioCacheService keeps its old reference. Only the
            // bound flag is cleared, so onStop will not try to unbind.
            loadingTask = null;
        }
    };

    private boolean serviceBound = false;
    /**
     * bindPending is set as soon as bindService is requested and cleared only in onStop. This
     * stops onStart from issuing a second bind while the first is still outstanding, and lets
     * playTrack know a bind is already underway.
     */
    private boolean bindPending = false;

    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    private Toast toast = null;

    /**
     * Passed to LabelResolver as the fallback label when neither the share menu nor the share
     * context action can build a listening-to text from track data.
     */
    int playingIndex = -1;

    /**
     * Gate both the context-menu entries and the handlers behind them. A false value hides the
     * entry and also turns a stray selection of that group into a no-op.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    /**
     * Each tick shows the elapsed-time label when timeVisible is true and hides it otherwise, then
     * flips the flag. Starting from false, the first tick hides the label and the next one shows
     * it again, and so on. stopBlinking ends the cycle with the label forced visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private CacheRefreshTask cacheRefreshTask;
    /**
     * On connection this callback is where the activity and the service agree on one playlist. An
     * empty service receives this activity's list. A service already holding the same list is
     * kept, and its list object replaces ours. A pending auto-play request then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when we have a connection to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so the seek bar and
            // title show the service's current track even when no playlist is loaded yet.
            updatePlayerUi();

            // If paused, turn on blinking
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If service hasn't played anything, then there's nothing to merge, so
                // just replace it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has played nothing yet, so it takes this activity's list
                    // outright. Auto-play is switched off so that handing over the list does not
                    // start playback by itself.
                    audioService.setPlaylist(playlist);
                    // Reset progress of current track to 0
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else
                // Otherwise, if it is the same list, take over the service's playlist
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own list object means the activity and the service
                    // share one current index and one set of modes, and the adapter is switched to
                    // it so that rows reflect that shared state.
                    playlist = servicePlaylist;
                    // Reset progress of current track to 0
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A specific track from the launching intent takes priority over the generic
                // request to play from track 0. Both requests are cleared after use so they run at
                // most once, whether this callback or refreshList gets to them first.
                if (autoPlayTrack >= 0) {
                    // If auto-play is pending, then start playing now
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else
                if (pendingAutoPlay) {
                    // If auto-play is pending, then start playing now
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected
            serviceBound = false;
        }
    };

    // Pending action to perform after permission grant
    private int pendingType = -1;
    /**
     * -1 in both fields means no action is pending. They carry the sound type and track index
     * across the write-settings screen and the runtime permission dialog, and are reset on every
     * cancel, denial or completion.
     */
    private int pendingIndex = -1;

    // Track Info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area. It is captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up, saved
     * in the instance state, and a restored non-null value makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream info URL that is not queried again. isNewInfoUrl treats it as known-bad and shows
     * empty metadata instead. volatile makes a write from any thread visible to the main-thread
     * check.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    boolean showingTrackInfo;

    // Pending initialization information
    private int autoPlayTrack = -1;
    /**
     * Request to start playback from track 0 once both the playlist and the service exist. It is
     * consumed by the connection callback or by refreshList, whichever runs first with both
     * present.
     */
    private boolean pendingAutoPlay;

    // Display rotation at creation
    private int lastRotation = -1;

    /**
     * Expands the refresh item's action view to show the spinner. Before onCreateOptionsMenu has
     * found the item, it only sets refreshSpinning, and onCreateOptionsMenu calls this method
     * again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears refreshSpinning, so a spinner
     * that was deferred does not start later on.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the player controls from the service. When the service is on this list, the seek bar
     * is enabled, sized to the track duration, positioned, and kept moving by progressUpdater
     * while playing. Otherwise every control is reset to its idle state with the no-track title.
     */
    private void updatePlayerUi() {
        // The view is looked up on every call because onStop sets seekBar to null. A missing view
        // skips the whole update, including the idle reset.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when no real title is showing,
                    // meaning the view or text is missing or the text is the no-track placeholder.
                    // A title set by a receiver is therefore not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means the value is unknown. Both cases
                    // show 0:00, and an unknown position puts the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second chain in progressUpdater. Each call while playing
                    // posts another run of the same Runnable.
                    if (audioService.isPlaying()) {
                        // Start updating the progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A drag seeks the service only while it
                // is still playing this list, but the elapsed-time label follows the thumb either
                // way. Changes made in code, with fromUser false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Make sure blinking is off when service not ready
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False while the service is unbound or no playlist is loaded. Otherwise the result depends
     * only on Playlist.isSamePlaylist, which many control paths use to decide whether to command
     * the service or just move this list's cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gives the service a newly loaded or expanded list without losing its place. A service list
     * for a different playlist is left alone. For the same playlist, the service's current track
     * is looked up in the new list and becomes its current index, and the service's playback state
     * is copied across. Both callers assign the playlist field before calling, so isIdentical
     * compares against the new list.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is kept only when the service list's item at that index is the
                    // item the service is actually playing. Otherwise the track is searched for in
                    // the new list, first as an item and then by its URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the service's current track differs, move the current track
                    // index to the same track in the new list
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem saveCurrent = audioService.getCurrentItem();
                        if (saveCurrent != null) {
                            currentIndex = newPlaylist.indexOf(saveCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(saveCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Keep service status
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist. In that case the new list is handed
            // over without any index matching.
            audioService.setPlaylist(newPlaylist);
            // Reset progress of current track to 0
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file. The result arrives as a
     * LOADED or NOT_LOADED broadcast. The maximum age is in milliseconds: callers pass 86400000,
     * which is 24 × 60 × 60 × 1000 or one day, or 0 while a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgePlaylistMilliseconds) {
        Intent i = new Intent("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.action.LOAD",
                null,
                this,
                Audio543584_PlaylistManager.class);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543584_playlist.json");
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylistMilliseconds);
        startService(i);
    }

    /**
     * The list to write is published through the manager's static current-playlist slot before the
     * service starts, so the manager saves exactly this activity's list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.action.SAVE",
                null,
                this,
                Audio543584_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543584_playlist.json");
        Audio543584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a background rebuild of the playlist from the resource arrays. An empty list carrying
     * the cache key, modes and owner class is registered with the manager, the four array resource
     * IDs are sent along, and the spinner runs until EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543584_PlaylistManager.class);
        // The same key is given to the builder in onCreate, so the expanded and directly built
        // lists share one artwork cache prefix.
        String artworkCachePrefix = "Audio543584/playlist_97";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = artworkCachePrefix;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expansionPlaylist = expander.build();

        Audio543584_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543584_track_files);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543584_track_titles);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543584_track_descriptions);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543584_track_types);
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543584_playlist.json");
        i.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * SHUFFLE only recolors the button with the accent color and keeps its current image.
     * SEQUENTIAL and any other mode reset the image to the plain shuffle icon with the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with the
     * accent color, while OFF and any other value show the plain repeat icon in the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both lists, updates the button, saves the mode to preferences and
     * optionally shows a toast. Because currentShuffleMode reads the saved preference first, that
     * saved value is what the menu and the shuffle button report afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Shuffle mode is applied to both this activity's playlist and the
        // service's playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // After this activity's list has been shuffled, the service's list is shuffled
                // only when it is not already in the same order as ours, or when this activity has
                // no list.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum constant's name. savedShuffleMode reads it back with valueOf, so
                // renaming a constant would make old saved values fail to parse.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode without any reordering: the service, this list, the indicator
     * and the saved preference all get the new repeat mode, read back later by currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * Saves the index of the first fully visible row, or 0 when no row is fully visible, to the
     * activity's private preferences, which are separate from getPrefs. The playlist's player
     * state and current index are stored alongside it.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            int topPos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPos == RecyclerView.NO_POSITION) {
                topPos = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topPos);

                    // Save the player state and current track of the playlist.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when nothing was saved. refreshList
     * calls it each time the adapter receives a list.
     */
    private void restoreListScroll() {
        // Restore scroll position
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int topPos = p.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(topPos);
            }
        }
    }

    /**
     * The view is found on first use and cached. A missing view makes the call a no-op. The same
     * lazy pattern is used by the total-time and title setters.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the label view is missing, so the saved state and the
     * no-track comparisons stay in step with what should be shown.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * The pause button is shown only when the caller says the player is playing and the service is
     * on this list. Otherwise the play button is shown. When both views exist, exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playingPlaylist) {
        boolean isPlaying = (playingPlaylist && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time label has been found. Otherwise it stops the timer and forces
     * the label visible, because a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            // Make sure blinking is off
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the result is true. From
     * M onward, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a phone type of NONE reports
     * false, and that hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current list, then
     * restores the scroll position. A pending auto-play starts only when the service is stopped,
     * or paused on another playlist. For example, a service paused on this same list is left
     * paused, and the request is still cleared.
     */
    private void refreshList() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio543584));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore scroll position of list
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Make sure service is playing the current playlist
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // If auto-play is pending, then start playing now
                if (audioService.isStopped() || ((audioService.isPaused()) && !servicePlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else
            if (pendingAutoPlay) {
                // Make sure service is playing the current playlist
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // If auto-play is pending, then start playing now
                if (audioService.isStopped() || ((audioService.isPaused()) && !servicePlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Makes the index current, then, when the adapter has that row and the service is known, gives
     * the service this list and sends it a play intent for the index. playTrack therefore depends
     * on onStart having bound the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached label makes the next setTrackTitle find the view again.
            trackTitleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                bindPending = true;
                // Binds with the same play intent and returns early. updatePlayerUi then runs from
                // onServiceConnected instead of against a service that is not connected yet.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". With no artist, album or year it is just the title. A remote item gets a space and
     * its URI appended. With no title, the URI alone is used. The result is inserted into the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String currentTrack = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    currentTrack = title + " (";
                    if (hasArtist) {
                        currentTrack += artist;
                        if (hasAlbum) {
                            currentTrack += ", " + album;
                        }
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        currentTrack += album;
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else
                    if (hasYear) {
                        currentTrack += year;
                    }
                    currentTrack += ")";
                } else {
                    currentTrack = title;
                }
                if (item.isRemote()) {
                    if (currentTrack.length() > 0) currentTrack += " ";
                    currentTrack += item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Fills the track-info fields and opens the info dialog. The work is posted to the handler, so
     * it runs on the main thread after the current message, where it removes the progress dialog
     * first. For streams with metadata, the song title follows the item title after two line
     * breaks, and five status lines describe the stream.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata2) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    final String shoutcast;
                    // The comparison with TrackMetadata2.empty() is by reference, so only that
                    // exact instance counts as having no metadata.
                    if (metadata2 != null && metadata2 != TrackMetadata2.empty()) {
                        String LF = System.getProperty("line.separator");

                        int currentListeners = metadata2.currentListeners;
                        int peakListeners = metadata2.peakListeners;
                        int maxListeners = metadata2.maxListeners;
                        boolean live = (metadata2.status != 0);
                        int listeners = metadata2.uniqueListeners;
                        int bitrate = metadata2.bitrate;

                        if (metadata2.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LF + LF + metadata2.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString((live ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                LF + getString(R.string.metadata_current_listeners, currentListeners, listeners) +
                                LF + getString(R.string.metadata_peak_listeners, peakListeners) +
                                LF + getString(R.string.metadata_max_listeners, maxListeners) +
                                LF + getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared on every call. onPrepareDialog then hides
                    // those sections, because it shows only sections with non-empty text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's URI equals lastBadHtml.
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            isNewInfoUrl(item.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URL is never new, and neither is the URL stored in lastBadHtml. Any other URL may be
     * queried.
     */
    private boolean isNewInfoUrl(String infoUrl) {
        return (infoUrl != null && !infoUrl.equals(lastBadHtml));
    }

    /**
     * Builds the screen, restores the saved dialog, refresh and title state, then obtains the
     * playlist. When the manager is idle, an expandable list is loaded from file and a fixed list
     * is built at once. When the manager is busy, its broadcasts will deliver the list, and a
     * running expansion shows the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543584_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The controls are inflated into the stub with NO_ID, so the inflated layout keeps its own
        // id. applyColors looks it up by R.id.music_controls.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Restore track info dialog state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was in progress. It counts as restoring track
            // info, so the playlist is loaded below with a zero maximum age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            // Restores the deferred-spinner, refresh-item and expandable flags, so
            // onCreateOptionsMenu and the busy-manager branch below behave as they did before
            // recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch. After recreation the saved state wins, and the
        // track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is neither loading nor expanding, an expandable list is loaded from
        // file, and a fixed one is built from the resource arrays right away.
        if (!Audio543584_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays. An expandable list is loaded from the
            // saved file, with a maximum age of one day unless a track info dialog is open or
            // being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543584_track_types,
                    R.array.Audio543584_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once. No manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543584/playlist_97";
                Playlist.PlaylistExpander trackBuilder = expander.addTracks(this, R.array.Audio543584_track_files,
                        R.array.Audio543584_track_titles,
                        R.array.Audio543584_track_descriptions,
                        R.array.Audio543584_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh launch recomputes both flags. After recreation
            // the values restored above stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543584_track_types,
                        R.array.Audio543584_track_files);
            }
            if (Audio543584_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // NOT_SET makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(NOT_SET);
    }

    /**
     * Inflates the options menu. Share is kept only when shareMenuEnabled is set. The refresh item
     * is kept only when needRefresh is set, and a spinner requested earlier starts as soon as the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show Share action on toolbar if it exists
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem stays null when the item is removed, so startRefreshAnimation and
        // stopRefreshAnimation only change the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu menu1 = shuffleSubMenu.getSubMenu();
            if (menu1 != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem modeItem = menu1.findItem((currentShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu menu1 = repeatSubMenu.getSubMenu();
            if (menu1 != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // R.id.repeat_mode_off is preset, so a repeat mode outside the three cases still
                // checks the off item.
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = menu1.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
     * NOT_SET as the toolbar color leaves the controls background unchanged. The accent color is
     * applied in either case.
     */
    @Override
    protected final void applyColors(int toolbarColor, int themeAccentColor) {
        if (toolbarColor != NOT_SET) {
            controlsColor = toolbarColor;

            // Set controls color
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(themeAccentColor);
    }

    /**
     * The accent color comes from the custom value or, with NOT_SET, from the toolbar theme's text
     * color. The tint is the theme's secondary color derived from that accent, and falls back to
     * the accent when no toolbar theme is set. The play, pause, previous, next and text views take
     * the accent, and the shuffle and repeat indicators take the tint.
     */
    private void applyThemeColors(int themeAccentColor) {
        if (themeAccentColor == NOT_SET) {
            // No custom theme accent color, so use toolbar_theme if present
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            // Use custom theme accent color
            accentColor = themeAccentColor;
        }
        // The default tint, used when no toolbar theme is found below.
        tintColor = accentColor;

        // Now that we have an accent color (custom or theme), use it to adjust the
        // tints for the buttons...
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543584_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return featureCheck.isAllowed(this, "none");
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument.
     * Dismissing with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String msgStr, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msgStr)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
    }

    /**
     * Creates the two managed dialogs. Their contents are filled in onPrepareDialog, which runs on
     * every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: // Show track info
                // Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_GETTING_INFO: // Getting track info
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);

                dialog = gettingInfoDialog;

                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch and forgets the
                            // pending item. Without a running task the dialog is only dismissed.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Because onPrepareDialog runs on every showDialog call, each showing of the progress dialog
     * starts a new fetch for pendingItem. Each showing of the info dialog refills every section
     * from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_INFO:
                AudioItem pending = pendingItem;

                if (pending != null) {
                    // Live streams are queried through StreamInfoTask2. Assets and other items go
                    // through a MetadataCallback, using an asset task or a stream task.
                    if (pending.type.isLiveStream()) {
                        // A URL equal to lastBadHtml is not queried again; empty metadata is
                        // shown at once.
                        if (isNewInfoUrl(pending.uri)) {
                            pendingItem = pending;
                            final AudioItem thisItem = pending;

                            StreamInfoTask2 task = new StreamInfoTask2(new Audio543584TrackInfoDownloadListener(this, thisItem));

                            trackInfoTask = task;
                            task.execute(pending.uri);
                        } else {
                            showTrackInfo(pending, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = pending;
                        final AudioItem thisItem = pending;
                        MetadataCallback callback = new Audio543584TrackInfoMetadataCallback(this, thisItem);

                        // The playlist folder is put in front of the asset name. For example,
                        // folder "tracks" and URI "a.mp3" open "tracks/a.mp3". A null or empty
                        // folder opens the URI as given.
                        if (pending.isAsset()) {
                            AssetInfoTask thisTask = new AssetInfoTask(callback);
                            trackInfoTask = thisTask;

                            // Get info from the asset file on a background thread
                            try {
                                String fileName = pending.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                thisTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio543584TrackInfoFallbackRunnable(this, thisItem));
                                }
                            }
                        } else {
                            StreamInfoTask thisTask = new StreamInfoTask(callback);
                            trackInfoTask = thisTask;

                            // Get info from stream uri on a background thread
                            thisTask.execute(pending.uri);
                        }
                    }
                } else {
                    // Deferred through handler, so the dialog is removed and the toast shown after
                    // this prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio543584TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                // Each section's heading, divider line and text are shown only when that text is
                // non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Fill in dialog fields
                    TextView txtTitle = trackInfoView.findViewById(R.id.title_text);
                    if (txtTitle != null) {
                        // An empty or null title is replaced by the track_has_no_title string
                        // instead of hiding the section.
                        txtTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View divider1 = trackInfoView.findViewById(R.id.artist_heading);
                    View line1 = trackInfoView.findViewById(R.id.artist_line);
                    TextView txtArtist = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider1 != null) divider1.setVisibility(View.VISIBLE);
                        if (line1 != null) line1.setVisibility(View.VISIBLE);
                        if (txtArtist != null) {
                            txtArtist.setText(trackInfoArtist);
                            txtArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider1 != null) divider1.setVisibility(View.GONE);
                        if (line1 != null) line1.setVisibility(View.GONE);
                        if (txtArtist != null) txtArtist.setVisibility(View.GONE);
                    }

                    View divider2 = trackInfoView.findViewById(R.id.album_heading);
                    View line2 = trackInfoView.findViewById(R.id.album_line);
                    TextView txtAlbum = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (txtAlbum != null) {
                            txtAlbum.setText(trackInfoAlbum);
                            txtAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (txtAlbum != null) txtAlbum.setVisibility(View.GONE);
                    }

                    View divider3 = trackInfoView.findViewById(R.id.year_heading);
                    View line3 = trackInfoView.findViewById(R.id.year_line);
                    TextView txtYear = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider3 != null) divider3.setVisibility(View.VISIBLE);
                        if (line3 != null) line3.setVisibility(View.VISIBLE);
                        if (txtYear != null) {
                            txtYear.setText(trackInfoYear);
                            txtYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider3 != null) divider3.setVisibility(View.GONE);
                        if (line3 != null) line3.setVisibility(View.GONE);
                        if (txtYear != null) txtYear.setVisibility(View.GONE);
                    }

                    View divider4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView txtShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider4 != null) divider4.setVisibility(View.VISIBLE);
                        if (line4 != null) line4.setVisibility(View.VISIBLE);
                        if (txtShoutcast != null) {
                            txtShoutcast.setText(trackInfoShoutcast);
                            txtShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider4 != null) divider4.setVisibility(View.GONE);
                        if (line4 != null) line4.setVisibility(View.GONE);
                        if (txtShoutcast != null) txtShoutcast.setVisibility(View.GONE);
                    }

                    View divider5 = trackInfoView.findViewById(R.id.description_heading);
                    View line5 = trackInfoView.findViewById(R.id.description_line);
                    TextView txtDescription = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider5 != null) divider5.setVisibility(View.VISIBLE);
                        if (line5 != null) line5.setVisibility(View.VISIBLE);
                        if (txtDescription != null) {
                            txtDescription.setText(trackInfoDescription);
                            txtDescription.setVisibility(View.VISIBLE);

                            // Restore scroll position of dialog after its content is laid out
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
                        if (divider5 != null) divider5.setVisibility(View.GONE);
                        if (line5 != null) line5.setVisibility(View.GONE);
                        if (txtDescription != null) txtDescription.setVisibility(View.GONE);
                    }
                }
                break;
        }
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

    /**
     * Saves the list scroll position and the player state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Undoes onStart: the playlist is saved when the manager is not already saving or expanding,
     * the cache task is cancelled, both services are unbound, the three receivers are
     * unregistered, and cached views are cleared so later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543584_PlaylistManager.isSavingOrExpanding(this)) {
            // Save state of playlist to file
            savePlaylist();
        }

        // Kill cache refresh task
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Brings an expandable list back in step with the manager. An EXPANDED status triggers a new
     * expansion, a SAVED status reloads the file with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543584_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload playlist from file
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio and cache services unless they are already bound or a bind is pending,
     * registers the receivers, and redraws the controls. The redraw falls back to the idle state
     * until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get PlayerType
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // Bind to the service so the controls can track the player
            bindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);
            // The bind intent carries the START action and a player type of 0.
            bindIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for updates from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app984435.Audio543584.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Returns from the system write-settings screen. When the grant is now present and an action
     * is pending, the chain continues to the storage permission. Otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_RINGTONE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch and the blink timer. audioService is set to null, so callbacks
     * arriving later skip their service calls through the usual null checks.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each entry uses the action as its group and the track index as its item id, which
     * onContextItemSelected decodes. An invalid index produces an empty menu. The ringtone entry
     * also needs a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // For the clicked track, show options
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_BASE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(MENU_BASE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_BASE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_BASE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_BASE_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored. Any other index goes to playTrack, which checks it against the
     * adapter.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio543584_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543584");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, as added in onCreateItemContextMenu. An id of -1 goes to
        // the superclass.
        int clickedIndex = item.getItemId();

        if (clickedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Handled groups report true. Unknown groups report whatever the superclass returns.
        boolean result = true;

        switch (item.getGroupId()) {
            // Sets pendingItem before showing the progress dialog, because onPrepareDialog starts
            // the fetch for that item.
            case MENU_BASE_TRACK_INFO:
                // Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Writing system settings is checked first and storage second. Without the settings
            // grant, the user is sent to the settings screen, and onActivityResult resumes the
            // chain.
            case MENU_BASE_RINGTONE:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_TYPE_RINGTONE, clickedIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, clickedIndex);
                    }
                }
                break;
            case MENU_BASE_NOTIFICATION:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_TYPE_NOTIFICATION, clickedIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, clickedIndex);
                    }
                }
                break;
            case MENU_BASE_ALARM:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_TYPE_ALARM, clickedIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, clickedIndex);
                    }
                }
                break;
            case MENU_BASE_SHARE:
                // Share
                if (shareAllowed) {
                    // Builds the listening-to text from the selected row. An empty result is
                    // replaced by playingIndex's label. Without a playlist or item, a toast is
                    // shown and no share sheet opens.
                    String listeningStr = "";
                    Intent shareintent = null;
                    if (playlist != null) {
                        AudioItem selectedTrackItem = playlist.getItem(clickedIndex);
                        if (selectedTrackItem != null) {
                            // Build "Listening to..." message from artist, album, year, and title info:
                            listeningStr = buildListeningText(selectedTrackItem);
                            if (listeningStr.length() == 0) {
                                // Default to track number only
                                listeningStr = getString(R.string.listening_to, LabelResolver.getLabel(this, playingIndex));
                            }
                            shareintent = new Intent(android.content.Intent.ACTION_SEND);
                            shareintent.setType("text/plain");
                            shareintent.putExtra(android.content.Intent.EXTRA_TEXT, listeningStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareintent != null) {
                        startActivity(shareintent);
                    }
                }
                break;
            // Both play groups start the clicked track the same way a row click does.
            case MENU_BASE_PLAY_EXCLUSIVE:
            case MENU_BASE_PLAY_EXCLUSIVE_PAUSED:
                playTrack(clickedIndex);
                getEventName();
                getString(R.string.Audio543584_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543584");
                break;
            // Pause and stop act only on the track that is current in the service's copy of this
            // playlist. Any other row is ignored.
            case MENU_BASE_PAUSE:
                // Only if the service is playing this track of this activity's playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_BASE_STOP:
                // Only if the service is playing this track of this activity's playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Seeks to 0 when the row is the playing track, and resets the cached size of the
            // track's URI to 0 whenever the cache service is bound. Rows are rebound only if one
            // of these happened.
            case MENU_BASE_REWIND_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean set = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
                        // Seek to beginning of the current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(clickedIndex), 0);
                        }
                        set = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(clickedIndex), 0);
                        set = true;
                    }

                    if (set) {
                        // Update adapter
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Live streams and items that are not downloadable are skipped. Without a bound cache
            // service, the request goes to AudioCacheService through an intent.
            case MENU_BASE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            // Let the cache service handle the download request when it starts
                            Intent enqueue = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            enqueue.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", trackItem.uri);
                            enqueue.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(enqueue);
                        }
                    }
                }
                break;
            case MENU_BASE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Queues the download with a PendingIntent that asks AudioService to play this index
            // once the file arrives. The intent carries the playlist id, the manager prefix, the
            // title and a nested PendingIntent that reloads the playlist file. IdGenerator
            // supplies the request codes so separate requests don't share a PendingIntent.
            case MENU_BASE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Enqueue download request with a pending intent that plays the
                        // track when the download finishes.
                        String title = trackItem.title;
                        int requestCode = IdGenerator.next();
                        Playlist thePlaylist = playlist;

                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", clickedIndex);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543584_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio543584_PlaylistManager.createLoadIntent(this, "Audio543584_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Let the cache service handle the download request when it starts
                                Intent enqueue = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                enqueue.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", trackItem.uri);
                                enqueue.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                enqueue.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(enqueue);
                            }
                            getEventName();
                            getString(R.string.Audio543584_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543584");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Without a bound cache service, the delete goes to AudioCacheService through an
            // intent.
            case MENU_BASE_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            // Let the cache service handle the delete request when it starts
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, that the item
     * isn't a live stream, and a cellular radio when the type is ringtone. Only when every check
     * passes does SetRingtoneService receive the item, folder and RingtoneManager type. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int clickedIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(clickedIndex) ? playlist.getItem(clickedIndex) : null);
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", trackItem);
                        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Records the pending action, then asks for confirmation. OK opens the system write-settings
     * page for this package with REQUEST_SET_RINGTONE_PERMISSION, and onActivityResult continues
     * from there. Cancel or dismiss clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int clickedIndex) {
        pendingType = type;
        pendingIndex = clickedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission from the user.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, REQUEST_SET_RINGTONE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Ends the ringtone chain. If storage write permission is already granted, the sound is set at
     * once. If not, the system request is sent, after a rationale dialog when Android asks for
     * one, with the sound type as request code so onRequestPermissionsResult can tell the three
     * apart.
     */
    private void requestStoragePermission(int type, int clickedIndex) {
        pendingType = type;
        pendingIndex = clickedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType was set from type at the top of this method,
                                        // so both request paths send the same request code.
                                        ActivityCompat.requestPermissions(Audio543584.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted, so just create the ringtone
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setAsSound(clickedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setAsSound(clickedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setAsSound(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The request code is the sound type. The track comes from pendingIndex, and the pending
     * action is cleared afterwards whether the grant was given or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Handles toolbar and overflow items. Repeat items fall back to the superclass when no
     * playlist is loaded. Shuffle items are applied and then also passed to the superclass, whose
     * return value is reported.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            // Prefers the prepared service's now-playing text, leaving out the no-track
            // placeholder, and adds the current item's URI for remote items. Without a prepared
            // service, the playlist's current item is used. playingIndex's label is the last
            // resort, so the shared text is never empty.
            case R.id.share: {
                String trackShareText = "";

                // If service has a track, use the service's current track.
                // Otherwise, use this activity's playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackShareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackShareText.length() > 0) {
                            trackShareText += " ";
                        }
                        trackShareText += currentTrack.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackShareText += buildListeningText(playlist.getCurrentItem());
                }

                // If no "Listening to" text found yet, use the track label
                if (trackShareText.length() == 0) {
                    // Default to track number only
                    trackShareText = getString(R.string.listening_to, LabelResolver.getLabel(this, playingIndex));
                }

                Intent shareintent = new Intent(android.content.Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(android.content.Intent.EXTRA_TEXT, trackShareText);
                startActivity(shareintent);
                break;
            }
            // The list position is saved first, so when the expansion's broadcast calls
            // refreshList, the list scrolls back to where it was.
            case R.id.refresh:
                // Save current list position, then expand the playlist again
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543584_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543584");
                Analytics.trackEvent("Audio",
                        "Refresh",
                        null);
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * One Toast is reused and its text replaced, so a quick series of shuffle or repeat changes
     * updates the message shown rather than queueing several. Empty messages are skipped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i = 0;

        if (v != null) {
            i = v.getId();

            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at this list's current index, or at 0 without a list, after handing
                    // the list to the service.
                    service.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    service.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(service);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio543584_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543584");
                }
            } else
            if (i == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else
            if (i == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else
            if (i == R.id.prev) {
                // When the service is on this list, the previous and next buttons command the
                // service. Otherwise they only move this list's cursor and rebind the rows, so the
                // next play starts from the new position.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (i == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Make it repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Make it repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Make it stop repeating
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shared preferences under PREFS_NAME, where the shuffle and repeat modes live. List position
     * is kept in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is SEQUENTIAL when nothing was saved. valueOf throws if the stored text
            // names no constant.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL are
     * used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = savedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else
            if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF when nothing was saved. As with shuffle, a stored name that
            // matches no constant makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Same precedence as currentShuffleMode: the saved preference first, then the playlist, the
     * service and finally OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else
            if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when non-null. The
     * dialog scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's current track. It reports whether anything changed so onPostExecute can
     * rebind the rows. owner must be assigned before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio543584 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistModified = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean useCacheSetting = CacheSettings.isCacheEnabled();
                boolean autoDownloadSetting = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean thisIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = (thisIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = owner.playlist.size();

                    // The loop checks isCancelled on every step, so onStop's cancel ends the walk
                    // at the next item.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // With another playlist playing, currentAudioItem is
                            // AudioItem.empty(), so no row here counts as the current item.
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                // A cached flag survives only while caching is enabled and the
                                // named file still exists. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // Verify that file still exists on device or clear its cached reference
                                    boolean validCachedFile = (useCacheSetting && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!validCachedFile) {
                                        // Clear the cached reference since the file is gone
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        playlistModified = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCachedFile = (useCacheSetting && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (validCachedFile) {
                                        // Mark the downloaded file as cached
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are enqueued again.
                                if (autoDownloadSetting && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisIsCurrent || !isCurrentAudioItem) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        playlistModified = true;
                                    }
                                }
                            }

                            // If we are playing this track as current track in service, then assign it
                            // the playing or streaming tag even if not cached.
                            if (thisIsCurrent && isCurrentAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistModified = true;
                                } else
                                if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. No play-state tags are changed.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // Verify that file still exists on device or clear its cached reference
                                    boolean validCachedFile = (useCacheSetting && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!validCachedFile) {
                                        // Clear the cached reference since the file is gone
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        playlistModified = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCachedFile = (useCacheSetting && owner.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (validCachedFile) {
                                        // Mark the downloaded file as cached
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            }
            return playlistModified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean. Rows are rebound only when the task was not
            // cancelled and something changed.
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && owner.trackList != null) {
                // Update track list only if not cancelled and modifications were made
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Moves the seek bar and elapsed time once per second. The Runnable posts itself again only
     * while the service is playing, so the chain stops after a pause or stop and updatePlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar progress based on the current track
                    // position and update the text views accordingly.
                    int progress = audioService.getPosition();
                    // A position of -1 means unknown, and the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again after one second if still playing a track
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Keys for shared preferences
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.AudioActivity";
    /**
     * Key names within PREFS_NAME, read by savedShuffleMode and savedRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Tells applyColors and applyThemeColors that no color was given.
     */
    private static final int NOT_SET = -1;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog, and dispatched by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    // Context menu groups
    private static final int MENU_BASE_RINGTONE = 1;
    private static final int MENU_BASE_NOTIFICATION = 2;
    private static final int MENU_BASE_ALARM = 3;
    private static final int MENU_BASE_SHARE = 4;
    private static final int MENU_BASE_TRACK_INFO = 6;
    /**
     * Each value is a context-menu group id that onContextItemSelected switches on. The item id
     * within a group carries the track index.
     */
    private static final int MENU_BASE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_BASE_DOWNLOAD = 12;
    private static final int MENU_BASE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_BASE_PLAY_EXCLUSIVE = 14;
    private static final int MENU_BASE_PLAY_EXCLUSIVE_PAUSED = 15;
    private static final int MENU_BASE_PAUSE = 16;
    private static final int MENU_BASE_STOP = 17;
    private static final int MENU_BASE_REWIND_TO_BEGINNING = 18;
    private static final int MENU_BASE_DELETE_DOWNLOAD = 19;

    // Pending sound types, also used as permission request codes
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * onRequestPermissionsResult switches on the same three values, because
     * requestStoragePermission passes the sound type as its request code.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Distinct from the sound-type codes 1 to 3. onActivityResult uses it to recognise the return
     * from the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 50;
}
