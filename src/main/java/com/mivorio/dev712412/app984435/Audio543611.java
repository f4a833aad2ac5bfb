/*
 * Shows one fixed audio playlist in a RecyclerView, with play, pause, previous and next buttons, a
 * seek bar, time labels, and shuffle and repeat indicators. In onStart it binds to AudioService
 * for playback and to AudioCacheService for download state, and registers local broadcast
 * receivers; onStop reverses all of this. The playlist comes from one of two places. Either it is
 * built straight from resource arrays, or Audio543611_PlaylistManager loads or expands it and
 * reports back by broadcast; the result is then handed to the audio service without losing its
 * current track. Shuffle and repeat modes are kept in a named preferences file. Each row's context
 * menu offers track info, sharing, ringtone settings and cache actions.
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
import android.media.AudioManager;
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
 * The activity listens for clicks on the transport buttons and handles the adapter's item clicks
 * and context menu requests. refreshPlaylistView therefore passes this same object three times to
 * the PlaylistAdapter constructor.
 */
public class Audio543611 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean logEnabled = true;
    /**
     * Because this is static, every instance of the activity shares one gate. shouldShowAds asks
     * it whether entry and exit ads may appear.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Used as the analytics category for every trackEvent call. getPlaybackEventName also
     * lowercases it to build "audio_event".
     */
    private static final String TYPE = "Audio";

    // Extras passed to intent
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack"; // int
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Saved state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo"; // boolean
    /**
     * onSaveInstanceState writes the keys from here down to PLAYLIST_EXPANDABLE, and onCreate
     * reads them back only when a saved bundle is passed in.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html"; // String
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo"; // AudioItem
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; // String
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum"; // String
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist"; // String
    private static final String TRACK_INFO_YEAR = "TrackInfoYear"; // String
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; // String
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; // String
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; // int
    private static final String PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * This key and REPEAT_MODE live in the named preferences file returned by getPreferences2. The
     * stored strings must be enum names, because loadShuffleMode and loadRepeatMode parse them
     * with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";  // Values are Playlist.ShuffleMode enums
    private static final String REPEAT_MODE = "REPEAT_MODE"; // Values are Playlist.RepeatMode enums
    /**
     * These three keys go into the activity's own preferences, getPreferences(0), through
     * saveListPosition. Only the list position is read back, by restoreListPosition.
     */
    private static final String CURRENT_TRACK_LIST_POSITION = "listIndex";
    private static final String CURRENT_TRACK_LIST_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Context menu group ids. onContextItemSelected picks the action from the group id, and the
     * item id of each menu entry carries the playlist position of the row.
     */
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_INFO = 6;
    private static final int ITEM_GROUP_GET_COPY = 11;
    private static final int ITEM_GROUP_STREAM_COPY = 12;
    private static final int ITEM_GROUP_CANCEL_COPY = 13;
    private static final int ITEM_GROUP_PLAY = 14;
    private static final int ITEM_GROUP_RESUME = 15;
    private static final int ITEM_GROUP_PLAY_PAUSE = 16;
    private static final int ITEM_GROUP_PLAY_STOP = 17;
    private static final int ITEM_GROUP_PLAY_STOP_CLEAR = 18;
    private static final int ITEM_GROUP_DELETE_COPY = 19;

    // Permission request codes
    private static final int SETTINGS_WRITE_RINGTONE = 1;
    private static final int SETTINGS_WRITE_NOTIFICATION = 2;
    private static final int SETTINGS_WRITE_ALARM = 3;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * startActivityForResult uses this code for the system write-settings screen, and
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: showDialog creates one through onCreateDialog the first time
     * and runs onPrepareDialog before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Equal to 24 hours in milliseconds. loadPlaylist uses it as the age limit for the saved
     * playlist file, and onCreate and onRestart both pass it.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private int backgroundColor;
    /**
     * Holds the last text given to setTrackTitle. It is compared with the no_track string to tell
     * whether a status or error message is on screen, so that routine updates do not overwrite
     * that message.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can therefore still refer to the
     * service between onStop, which unbinds, and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and set to null in onStop. The activity field must be assigned before the task is
     * executed.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onPrepareDialog reapplies it through a posted
     * scrollTo, and onSaveInstanceState refreshes it from the live view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while DIALOG_PROGRESS is up. It is saved as a
     * Parcelable so that onCreate can tell a fetch was under way. showTrackInfo, the progress
     * cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBad7Html compares this with an item's uri; when they match, the live stream lookup is
     * skipped. volatile makes a write from any thread visible to reads on the main thread.
     */
    volatile String lastBad7Html;

    /**
     * True when the playlist goes through Audio543611_PlaylistManager rather than being built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0 once both the playlist
     * and the service exist, then clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can replay it. It is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist can be expanded.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It can be replaced by the service's instance on connection,
     * or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private PendingAction playlistLoadTask;

    // Layout
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 in this file. Both share paths pass it to LabelResolver.getLabel when they have no
     * other text to share.
     */
    int clickedIndex = -1;

    // Permissions
    private int permissionRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColors replaces both defaults. Active tints the buttons and text; inactive tints
     * the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested stops onStart from calling bindService again while a bind made by playTrack or
     * an earlier onStart has not connected yet. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag enables one entry in the row context menu and is checked again when that entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean textBlinkVisible = false;
    /**
     * Created when the activity is instantiated, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the AUTOPLAY_TRACK extra, or -1 for none. It is consumed once by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind made by onStart or playTrack completes. It takes the service,
        // refreshes the playback controls, reconciles the two playlists and performs any pending
        // autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null, which is
            // why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service is paused on a track from this playlist, the current time starts
            // blinking again after reconnection.
            if (audioService != null && isServiceTrackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // An empty service takes our playlist without autoplay. A service already holding the
            // same track list is adopted, so the activity, the adapter and the service share one
            // instance with its current index and state. A service playing a different list is
            // left untouched.
            if (playlist != null && audioService != null) {
                final Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio543611.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (Audio543611.this.playlist.isSamePlaylist(playlist)) {
                        Audio543611.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit AUTOPLAY_TRACK index wins over the pending flag. Both are cleared so
                // that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn here because, when no stored mode exists, getShuffleMode and getRepeatMode
            // can now fall back on the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is selected before loadAndMerge so that this activity's own cache
            // file is merged into audio_cache.dat, the shared cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(getPlaylistCacheFilename());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible. startBlink starts
        // it while playback is paused, and showTrackTitle and onDestroy stop it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It posts itself again only while isPlaying is
     * true, so pausing or stopping ends the loop. A position of -1 means none is known, and the
     * label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives playback updates from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service's current playlist is this activity's
         * list. Playback of another activity's list therefore never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServiceTrackActive()) {
                return;
            }

            // When the state of the playback changes...
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name. Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                final String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title shows the service's now-playing text, the
                    // pause button appears and the progress goes back to 0:00.
                    case Preparing: {
                        // update the now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // The title is blanked only when it shows something other than the no_track
                    // placeholder, so a track name or message does not outlive the playback.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTrackTitle();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackTitle();

                        break;
                    }

                    // Paused keeps the title and position but swaps to the play button and starts
                    // blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    }

                    default:
                        break;
                }

                // After any state change every row is rebound so that row decorations reflect the
                // new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position pushes from the service move the seek bar and the time label directly,
            // alongside the one-second polling in progressRunnable.
            if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Skip the generic playback status update that follows when a message is shown while the track isn't playing
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Error text goes through setTrackTitle, so it also becomes statusText. Later
            // now-playing updates arriving while playback is stopped are then blanked instead of
            // replacing the message.
            if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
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
     * Updates file download indicators
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through this reference and dereferences it without a null check.
         */
        Audio543611 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;

            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // task then reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current track is taken from the service only when the service plays this
                    // same list. Otherwise an empty item is compared, so no row is treated as the
                    // one playing.
                    AudioItem currentTrack = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();
                    for (int currentTrackIndex = 0; (currentTrackIndex < trackCount) && !isCancelled(); ++currentTrackIndex) {
                        final AudioItem item = activity.playlist.getItem(currentTrackIndex);
                        if (item == null) {
                            continue;
                        }

                        final String trackId = item.uri;

                        // Entries are matched to files on disk. A cached entry whose file is gone,
                        // or any entry while caching is disabled, loses its cached flag. A
                        // DOWNLOADED entry without the flag gets the flag if the file exists, or
                        // is reset to NONE if it does not.
                        boolean currentPlaying = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackId);

                            if (cacheItem.cached) {
                                boolean fileExists = (useCache && activity.cachedFileExists(cacheItem.fileName));
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (useCache && activity.cachedFileExists(cacheItem.fileName));
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // cacheState comes from the CacheItem fetched before the set calls
                            // above. The download and stop checks therefore see the state as it
                            // was at the start of this iteration.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED items are handed to enqueueDownload.
                            if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Start downloads which are queued, except for live streams
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!activePlaylist || !currentPlaying) {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current row takes its live status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // row as it is. While playing, modified is always true, so every run
                        // refreshes the adapter.
                        if (activePlaylist && currentPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached-flag and file checks run; no
                    // playback status is written.
                    final int trackCount = activity.playlist.size();
                    for (int currentTrackIndex = 0; (currentTrackIndex < trackCount) && !isCancelled(); ++currentTrackIndex) {
                        AudioItem item = activity.playlist.getItem(currentTrackIndex);
                        if (item == null) {
                            continue;
                        }

                        final String trackId = item.uri;

                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackId);

                            if (cacheItem.cached) {
                                boolean fileExists = (useCache && activity.cachedFileExists(cacheItem.fileName));
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (useCache && activity.cachedFileExists(cacheItem.fileName));
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Rows are rebound only when the task was not cancelled and some entry actually
            // changed.
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Receive playlist load/save events from playlist service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean activePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Audio543611.this.playlist))) {
                    activePlaylist = false;
                }
                // The modes are read before this.playlist is replaced, because getShuffleMode and
                // getRepeatMode may fall back on the current list.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through a static slot rather than through
                // the broadcast intent.
                final Playlist playlist = Audio543611_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio543611.this.playlist = playlist;
                    // Use settings from Mivorio player
                    Audio543611.this.playlist.repeatMode = currentRepeatMode;
                    Audio543611.this.playlist.shuffleMode = currentShuffleMode;

                    // syncServicePlaylist gives the service the new list while keeping its current
                    // track. The view is then rebuilt, which also restores the scroll position and
                    // handles pending autoplay.
                    syncServicePlaylist(Audio543611.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load the list is written back at once with the current modes. An
                    // expansion is not saved here, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylistState();

                    if (activePlaylist) {
                        // Use loaded playlist with restored position and play state
                        audioService.setPlaylist(Audio543611.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isServiceTrackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no playlist to load, so the list is rebuilt from the resource
                // arrays through the manager's expand action.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Audio543611.this.playlist))) {
                    activePlaylist = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist playlist = Audio543611_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio543611.this.playlist = playlist;
                    // Use settings from Mivorio player
                    Audio543611.this.playlist.repeatMode = currentRepeatMode;
                    Audio543611.this.playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(Audio543611.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (activePlaylist) {
                        // Use loaded playlist with restored position and play state
                        audioService.setPlaylist(Audio543611.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress indicator is stopped whether or not a playlist came back.
                stopRefreshProgress();
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED and any other action end here
            // without effect. ERROR_EXPANDING stops the refresh indicator, and other statuses are
            // ignored. valueOf requires the STATUS extra to be a PlaylistStatus name.
            if (!"com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private SharedPreferences getPreferences2() {
        // A named file, shared by any code that opens the same name. It keeps shuffle and repeat
        // apart from the list position stored in getPreferences(0).
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the stored mode first, then the playlist, then the service, then
        // SEQUENTIAL. loadShuffleMode returns SEQUENTIAL when the key is absent, so the later
        // fallbacks apply only if no preferences object is obtained.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, with OFF as the stored default and as the last
        // fallback.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void restoreListPosition() {
        // Scrolls to the first fully visible row saved by saveListPosition, or to the top when
        // nothing was saved.
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int position = preferences.getInt(CURRENT_TRACK_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves first visible item and current track and playback state
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is entirely on
        // screen, for example with an empty list, and 0 is stored in that case. commit writes
        // synchronously, so the value is on disk before the activity pauses or refreshes.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_TRACK_LIST_POSITION, index);
                    if (playlist != null) {
                        // The player state and current index are written for the playlist but are
                        // not read back anywhere in this activity.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_LIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks whether current track in service is actually from current playlist
     *
     * @return true if track is part of current playlist
     */
    private boolean isServiceTrackActive() {
        // True only when the service is present, a playlist exists, and the service's list is the
        // same track list. Most controls use this to decide whether they act on the service or
        // only on the local list.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the four resource arrays and save
        // it afterwards; the result arrives as PLAYLIST_EXPANDED. The key, modes and owner reach
        // the manager only through the static current-playlist slot, since the intent carries just
        // resource ids and the filename.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543611_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543611/playlist_122";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio543611_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543611_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543611_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543611_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543611_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows refresh progress, or remembers to show it once the refresh menu item is ready
     */
    private void startRefreshProgress() {
        // If the menu item does not exist yet, progressRunning stays true so onCreateOptionsMenu
        // can expand it later. Once the item is expanded the flag becomes false.
        boolean waitForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        }
        progressRunning = waitForMenu;
    }

    private void stopRefreshProgress() {
        // The flag is cleared even when no menu item exists, so a later onCreateOptionsMenu does
        // not start the indicator again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter and later calls swap its playlist. In both cases the
        // saved scroll position is restored before any autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543611));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay runs only when the service is stopped, or paused on a different list; music
        // already playing elsewhere is not interrupted. For example, with autoPlayTrack 3 and the
        // service playing another list, nothing starts, but autoPlayTrack is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        // The playlist goes through the manager's static slot before the SAVE intent, which
        // carries only the filename.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.action.SAVE", null, this, Audio543611_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        Audio543611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track and play state
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers pass this.playlist, so the isIdentical check against the field and the later
        // checks against the argument refer to the same list. If the service holds a different
        // track list, the method returns without touching the service.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Playlists are same track list (but not necessarily same order)
                    int currentPosition = current.getCurrentIndex();
                    if ((currentPosition == -1) || !AudioItem.areSame(current.getItem(currentPosition), audioService.getCurrentItem())) {
                        // Current item in current playlist doesn't match current track in service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try matching by object then by id to allow duplicate tracks in list
                            currentPosition = loadedPlaylist.indexOf(currentItem);
                            // Matching by object comes first; if that finds nothing, the uri is
                            // used instead. Either way the loaded list is searched for the track
                            // the service is really playing.
                            if (currentPosition == -1) {
                                currentPosition = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // Update position of loaded playlist
                    if (loadedPlaylist.isValidIndex(currentPosition)) {
                        loadedPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The service's play state is copied so the list matches what is actually playing
                // before the service adopts it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int position) {
        // The playlist index moves even when nothing can be played below, for example when the
        // adapter has no item at that position or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if ((item != null) && (audioService != null)) {
            // The service takes this list, and the PLAY intent names the row. startService
            // delivers the command even if the binding is still being established.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi write the service's now-playing text, even
            // if a status message is showing.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, the UI refresh happens in onServiceConnected. bindRequested
                // keeps onStart from binding a second time meanwhile.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playingTrack) {
        // Pause is shown only when the caller reports playback and the service's track belongs to
        // this list; every other case shows Play.
        boolean isCurrentTrack = (playingTrack && isServiceTrackActive());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or while the service plays another list, the controls are reset
            // and disabled and the title shows the no_track placeholder.
            if ((audioService == null) || !isServiceTrackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached, no text is set, or
                    // the placeholder is showing. An error message set through setTrackTitle
                    // therefore stays on screen.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String newText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(newText);
                    // The duration goes into the total-time label, with -1 shown as 0:00 as for
                    // the position.
                    position = audioService.getDuration();
                    newText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(newText);

                    // Starts the one-second polling in progressRunnable; it stops by itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // Update progress
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. A user drag always updates the time
                // label, but it seeks the service only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServiceTrackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetProgress() {
        // Only the progress is cleared; the total time and title keep their values.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update repeat indicator
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String statusMsg) {
        // The mode is applied to the service, the local list and the indicator, then stored.
        // Because the stored value comes first in getRepeatMode, it is what the next launch uses.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if ((statusMsg != null) && (statusMsg.length() > 0)) {
            showToast(statusMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update shuffle indicator
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMsg) {
        // Switching to SHUFFLE reshuffles the local list. It also reshuffles the service's list
        // unless that list already has the same order as the local one. Switching to SEQUENTIAL
        // only changes the mode fields and reorders neither list.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Stored in the named file so getShuffleMode reports this mode ahead of the playlist's or
        // the service's.
        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if ((statusMsg != null) && (statusMsg.length() > 0)) {
            showToast(statusMsg);
        }
    }

    /**
     * Changes title text for the track title
     *
     * @param newText New title text
     */
    private void setTrackTitle(String newText) {
        // statusText is updated even when the view cannot be found, so the decisions based on it
        // stay consistent.
        statusText = newText;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /**
     * Stops blinking and shows the current time
     */
    private void showTrackTitle() {
        // Blinking stops only when the time view has already been looked up. Before that, the
        // timer is left running.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int overrideColor) {
        // -1 means take the text color of the toolbar theme. If no toolbar theme is set,
        // activeColor keeps its previous value. inactiveColor is a secondary shade derived from
        // activeColor when the theme exists, and otherwise equals activeColor.
        if (overrideColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                overrideColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = overrideColor;
            }
        } else {
            activeColor = overrideColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private static String getPlaylistCacheFilename() {
        // This activity's own cache file, merged into the shared cache when the cache service
        // connects.
        return "Audio543611_cache.dat";
    }

    private String getPlaylistFilename() {
        // Filename the manager uses for loading, saving and expanding this playlist.
        return "Audio543611_playlist.json";
    }

    /**
     * Describes an item when sharing
     *
     * @param item The item
     * @return A string describing a playlist audio item
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts that are present, adding the
        // uri for remote items. For example, title "Song", album "A", year "1999" and no artist
        // give "Song (A, 1999)". An item without a title is described by its uri alone, without
        // metadata. The result is wrapped in the listening_to string.
        String message = "";

        if (item != null) {
            message = item.title;
            if ((message == null) || (message.length() <= 0)) {
                message = item.uri;
                if ((message != null) && (message.length() > 0)) {
                    message = item.uri;
                } else {
                    message = "";
                }
            } else {
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message = message + " (";

                    if (hasAlbum) {
                        message = message + item.album;
                        if (hasArtist) {
                            message = message + ", " + item.artist;
                            if (hasYear) {
                                message = message + ", " + item.year;
                            }
                        } else if (hasYear) {
                            message = message + ", " + item.year;
                        }
                    } else if (hasArtist) {
                        message = message + item.artist;
                        if (hasYear) {
                            message = message + ", " + item.year;
                        }
                    } else if (hasYear) {
                        message = message + item.year;
                    }

                    message = message + ")";
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a separate user grant from API 23 (Marshmallow) on; older
        // versions allow it through the manifest alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and switches on the button code. Dismissing the
        // dialog some other way goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // The sound type and row are stored first, because the answer comes back later in
        // onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling clears both
        // fields.
        permissionRequestCode = type;
        pendingPermissionType = index;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingPermissionType = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones are set only while external storage is mounted; setAsRingtone checks this
        // first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // Assumes telephony is present when no TelephonyManager is returned. A phone type of NONE,
        // as on a Wi-Fi-only tablet, hides the ringtone menu entry and blocks setting a ringtone.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service to resolve the path. A null or empty file name counts as
        // missing.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void checkStoragePermission(final int type, final int index) {
        // There are three outcomes. With the permission missing and a rationale due, a dialog asks
        // first. With the permission missing and no rationale, it is requested directly. With the
        // permission already granted, the sound is set at once. Each request uses the type as its
        // requestCode so that onRequestPermissionsResult can map it back.
        permissionRequestCode = type;
        pendingPermissionType = index;

        final String permissionToCheck = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionToCheck)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                final String[] permissions = { permissionToCheck };
                                ActivityCompat.requestPermissions(Audio543611.this, permissions, permissionRequestCode);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingPermissionType = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                final String[] permissions = { permissionToCheck };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // The write-settings codes are translated to ringtone types here; alarm maps code 3 to
            // type 4. The pending fields are cleared because nothing is left to wait for.
            switch (type) {
                case SETTINGS_WRITE_RINGTONE: {
                    setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                }

                case SETTINGS_WRITE_NOTIFICATION: {
                    setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }

                case SETTINGS_WRITE_ALARM: {
                    setAsRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    private String getRingtoneTypeName(int type) {
        // Gives the localized name used in the failure toasts; any value other than the three
        // RINGTONE_TYPE constants throws.
        int typeId;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }

            case RINGTONE_TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }

            case RINGTONE_TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(typeId);
    }

    private void setAsRingtone(final int index, final int type) {
        // The checks run in this order: mounted storage, a playlist, an item at a valid index, not
        // a live stream, and telephony when the type is the ringtone. The service receives the
        // item, the playlist's folder and the type; its result is broadcast to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RINGTONE_TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A background of -1 leaves the control bar color as it is. The control color is always passed
     * on, and applyThemeColors treats -1 there as a request for theme colors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * Checks whether entry and exit ads should be shown
     * @return True if the ad gate is open
     */
    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared static gate allows it.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // The banner is loaded here and again directly in onCreate.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543611_activity_title);

        // The control bar is inflated into the activity layout before any button lookup below, so
        // the listeners and later lookups find the play, pause, prev, next and indicator views.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Set an invalid ID to disable the replacement of the ViewStub by its inflated layout.
            stub.setInflatedId(View.NO_ID);

            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listen for Play, Pause, Prev, and Next buttons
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

        // Listen for shuffle/repeat mode indicator clicks to toggle modes
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several methods, so
        // audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A restored bundle puts back the track info fields and menu flags. restoringTrackInfo
        // becomes true when the info dialog was open or a fetch was pending, and that changes the
        // age limit passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(PROGRESS_RUNNING);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra(AUTOPLAY_TRACK, -1);
            startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // See if playlist is loading or expanding (continue after return from background)
        if (!Audio543611_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543611_track_types, R.array.Audio543611_track_files);
            if (playlistExpandable) {
                // Restoring the track info dialog or a pending fetch makes the loadPlaylist call
                // below pass 0 instead of PLAYLIST_MAX_AGE_MILLISECS.
                needRefresh = true; // Playlist can be expanded again
                // Load playlist from temp file if available
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L));
            } else {
                // Not using playlist loader service
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The direct path adds the tracks from the resource arrays at once and skips the
                // manager entirely, so no refresh item is offered unless a restored bundle says
                // otherwise.
                expander.key = "Audio543611/playlist_122";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this, R.array.Audio543611_track_files, R.array.Audio543611_track_titles, R.array.Audio543611_track_descriptions, R.array.Audio543611_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability and refresh flags are worked out again. After
            // recreation the restored values are kept. The spinner is shown only while the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543611_track_types, R.array.Audio543611_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio543611_PlaylistManager.isExpanding(this)) {
                // Service is expanding playlist
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When enabled, share is always shown as an action with the share icon; otherwise it is
        // removed. The refresh item is kept only when needRefresh is set, and progress requested
        // before the menu existed is replayed now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode selectedRepeatMode;

        // Update currently selected shuffle and repeat mode
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null) {
            SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem choice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        playlistModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (playlistModeMenuItem != null) {
            SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if (subMenu != null) {
                selectedRepeatMode = getRepeatMode();

                int choiceId = R.id.repeat_mode_off;
                switch (selectedRepeatMode) {
                    case ONE_TRACK:
                        choiceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        choiceId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem choice = subMenu.findItem(choiceId);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items, the repeat choices when no playlist exists, and both shuffle choices
        // leave consumed false, so super.onOptionsItemSelected also sees them.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED delivers the new list.
                saveListPosition();
                expandPlaylist();

                // Record refresh event
                getPlaybackEventName();
                getString(R.string.Audio543611_activity_title);
                Analytics.trackEvent(TYPE, "Refresh", "Audio543611");
                Analytics.trackEvent(TYPE, "Refresh", null);

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.share: {
                // Text to share, in order of preference: the service's now-playing text plus the
                // uri of a remote track, then a description of this list's current item, then the
                // label for clickedIndex. The first branch uses the service whenever it is
                // prepared, even if it is playing another list.
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, clickedIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                break;
            }

            // The shuffle choices change the mode but report false, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                consumed = false;
                break;
            }
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause means the scroll position is on disk before a refresh, a stop or process
        // death.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Loads playlist from temp file
     * @param maxAge Age in milliseconds after which not to load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.action.LOAD", null, this, Audio543611_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // metadata is compared with TrackMetadata2.empty() by reference. With real metadata, the
        // song title goes after a blank line, so "Radio" with song "Tune" gives "Radio", an empty
        // line, then "Tune". Station statistics fill the shoutcast section. Artist, album and year
        // are always emptied, so their dialog sections are hidden.
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            final String newline = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The fields are cleared right away, and the dialog work is posted to the handler, so it
        // runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the item's uri differs from the last one
                    // stored in lastBad7Html.
                    Analytics.trackEvent(TYPE, "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Checks whether the 7.html address differs from the last one that failed
     * @param html 7.html address to evaluate
     * @return True if the address is not the last bad one
     */
    private boolean isNewBad7Html(String html) {
        // A null address counts as not new, so it is reported as invalid and a lookup is skipped.
        return ((html != null) && !html.equals(lastBad7Html));
    }

    /**
     * Populates the context menu for a playlist item.
     *
     * @param menu     The context menu that is being built
     * @param position View position in adapter
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Rows outside the playlist get no menu. Each entry stores the row position as its item
        // id, which onContextItemSelected reads back. Track info is offered only when the row has
        // an item, and the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                // Add ringtone menu entry
                menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                // Add notification sound menu entry
                menu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                // Add alarm menu entry
                menu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // Add share menu entry
                menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in a context menu is selected.
     *
     * @param item The item that was selected
     * @return boolean Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items without a position id are passed to the superclass untouched.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only the pending item is set here. showDialog then runs onPrepareDialog for
            // DIALOG_PROGRESS, which starts the actual lookup.
            case ITEM_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        pendingTrackInfoItem = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // The write-settings grant comes first; only once it is held does the storage
            // permission check run. The notification and alarm cases follow the same path.
            case ITEM_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SETTINGS_WRITE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SETTINGS_WRITE_RINGTONE, position);
                    }
                }
                break;
            }

            case ITEM_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SETTINGS_WRITE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(SETTINGS_WRITE_NOTIFICATION, position);
                    }
                }
                break;
            }

            case ITEM_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SETTINGS_WRITE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(SETTINGS_WRITE_ALARM, position);
                    }
                }
                break;
            }

            // Builds the share text from describeItem and starts a plain-text ACTION_SEND. A
            // missing playlist or item gives a toast instead.
            case ITEM_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String message = describeItem(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, LabelResolver.getLabel(this, clickedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Downloads a copy of the track, then plays the row once the download completes,
            // through the PendingIntent. Live streams and items that cannot be downloaded are
            // ignored.
            case ITEM_GROUP_GET_COPY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // PendingIntent.getService returns an existing PendingIntent for an equal
                        // intent and the same request code, regardless of extras. A fresh code
                        // from IdGenerator keeps each download's play intent, and the reload
                        // intent below, distinct.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543611_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }

                        // Carried with the play intent as a PendingIntent so that the manager can
                        // reload this activity's saved playlist.
                        Intent updatePlaylistIntent = Audio543611_PlaylistManager.createLoadIntent(this, getPlaylistFilename());
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), updatePlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // command with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, playPendingIntent);
                            } else {
                                Intent getCopyIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                getCopyIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item1.uri);
                                getCopyIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                getCopyIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(getCopyIntent);
                            }

                            // Record play event
                            getPlaybackEventName();
                            getString(R.string.Audio543611_activity_title);
                            Analytics.trackEvent(TYPE, "Play", "Audio543611");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queues a download of the row without autoplay, directly when the cache service is
            // bound and through a DOWNLOAD command when it is not.
            case ITEM_GROUP_STREAM_COPY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent streamIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item1.uri);
                            streamIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(streamIntent);
                        } else {
                            audioCacheService.enqueueDownload(item1.uri);
                        }
                    }
                }
                break;
            }

            case ITEM_GROUP_CANCEL_COPY: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            case ITEM_GROUP_PLAY:
            case ITEM_GROUP_RESUME: {
                playTrack(position);

                // Record play event
                getPlaybackEventName();
                getString(R.string.Audio543611_activity_title);
                Analytics.trackEvent(TYPE, "Play", "Audio543611");
                break;
            }

            // Pause and stop act only when this row is the service's current track in this same
            // list; any other row is ignored.
            case ITEM_GROUP_PLAY_PAUSE: {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case ITEM_GROUP_PLAY_STOP: {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // For the current track, playback returns to the start and, if the cache service is
            // bound, the cached size is set to 0. For any other row only the size is reset, and
            // only with a bound cache service. Rows are rebound only when something was changed.
            case ITEM_GROUP_PLAY_STOP_CLEAR: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy directly through a bound cache service, or with a DELETE
            // command when the service is not bound.
            case ITEM_GROUP_DELETE_COPY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteCopyIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCopyIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item1.uri);
                            startService(deleteCopyIntent);
                        } else {
                            audioCacheService.deleteFile(item1.uri);
                        }
                    }
                }
                break;
            }

            default: {
                // Unknown groups go to the superclass; every handled group reports the selection
                // as consumed.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is inflated once per dialog instance and kept in trackInfoView so that
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so onSaveInstanceState stops
                        // saving the scroll offset and onCreate does not treat the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog throws the dialog away, so the next showDialog builds it
                        // again and runs onPrepareDialog, which starts a new lookup. Nothing is
                        // torn down when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The fields are filled only while showingTrackInfo is set, which showTrackInfo
                // sets before calling showDialog.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast and description all follow one pattern:
                    // heading, divider line and text are shown when the field is non-empty and
                    // hidden otherwise, so empty sections take no space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoArtist);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoAlbum);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoYear);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoShoutcast);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoDescription);
                            textText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                // Every preparation of the progress dialog starts a fresh lookup for the pending
                // item. For live streams the network lookup is skipped when the uri matches
                // lastBad7Html, and the dialog opens with empty metadata.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBad7Html(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask2 task = new StreamInfoTask2(new Audio543611TrackInfoDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Don't check for 7.html on same URL twice
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataCallback callback = new Audio543611TrackInfoMetadataCallback(this, item);

                        // Assets are opened by path inside the playlist folder. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". openFd throws
                        // IOException, for example for a missing asset or one stored compressed;
                        // the posted fallback runnable then handles that case.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio543611TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is read by
                            // StreamInfoTask from its uri.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Removal and toast are posted because showDialog shows the dialog right after
                    // this prepare call, which would undo a removal made here.
                    if (handler != null) {
                        handler.post(new Audio543611TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.trackEvent(TYPE, "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SETTINGS_WRITE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case SETTINGS_WRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case SETTINGS_WRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate uses its presence to treat the info dialog
        // as being restored.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBad7Html);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // key is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_RUNNING, progressRunning);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file within the 24-hour limit, and other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio543611_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand playlist
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload playlist
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio service is bound unless a bind is already under way, using a START intent. The
        // cache service is bound alongside it, and all three receivers are registered. The null
        // checks make repeated onStart calls harmless, and onStop undoes everything.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, audioService may be null or left over from before onStop, so
        // this first pass can show the no_track state.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen, the write permission is checked again. If granted,
        // the remembered sound type and row continue into checkStoragePermission; if not, the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted to write settings
                if ((permissionRequestCode != -1) && (pendingPermissionType != -1)) {
                    checkStoragePermission(permissionRequestCode, pendingPermissionType);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows toast
     *
     * @param message Message to show
     */
    private void showToast(String message) {
        // One Toast object is reused, so each new message replaces the text of the same toast
        // rather than creating another one.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on every stop of a manager-backed list, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio543611_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, audioService still points at the service until onDestroy. bindRequested
        // is reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Dropping these views makes the next start look them up again. A null titleView also lets
        // updatePlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears progressRunning, so no spinner is replayed
        // after the activity stops.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Any running info lookup is cancelled with interruption, and the blink timer is stopped
        // before the superclass tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands this list to the service and starts it at the list's current index, or at
            // 0 without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Record play event
                    getPlaybackEventName();
                    getString(R.string.Audio543611_activity_title);
                    Analytics.trackEvent(TYPE, "Play", "Audio543611");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // When the service plays this list, Prev and Next go to the service. Otherwise they
            // only move the local selection and rebind rows, without starting playback.
            case R.id.prev: {
                if (isServiceTrackActive()) {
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

                break;
            }

            case R.id.next: {
                if (isServiceTrackActive()) {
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

                break;
            }

            case R.id.indicator_shuffle: {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Each tap on the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS,
                // then back to OFF, with a toast for the new mode.
                Playlist.RepeatMode newMode = null;
                switch (getRepeatMode()) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored; any other row is played
        // and a Play event is recorded.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Record play event
        getPlaybackEventName();
        getString(R.string.Audio543611_activity_title);
        Analytics.trackEvent(TYPE, "Play", "Audio543611");
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the shared resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543611_activity_title);
    }

    private static String getPlaybackEventName() {
        // Lowercases TYPE, giving "audio_event".
        return TYPE.toLowerCase() + "_event";
    }
}
