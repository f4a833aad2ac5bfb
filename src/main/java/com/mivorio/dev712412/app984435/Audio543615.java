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
import android.support.v4.content.LocalBroadcastManager;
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
 * Receives the clicks of the control buttons through onClick, and the adapter's row taps and
 * long-press menus through onItemClick and onCreateItemContextMenu, which route into playTrack or
 * the context-menu dispatcher.
 */
public class Audio543615 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so one gate is shared by every instance of the activity; shouldShowAds asks it with
     * the label none.
     */
    private static AdGate adGate = new AdGate();

    // utility objects
    private Toast toast = null;
    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // instance data
    private Playlist playlist;
    /**
     * Starts at -1 and is read as the index passed to LabelResolver.getLabel when the share text
     * comes out empty.
     */
    int currentTrackIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingCallback;
    /**
     * Together with pendingTrackIndex, holds which media type (REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION or REQUEST_ALARM) and which track a permission flow is working for, so
     * the result callbacks can finish the job; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both colors start as white with alpha 0xdf and are replaced by applyThemeColor; activeColor
     * tints the enabled controls, inactiveColor the shuffle and repeat indicators when they are
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect;
     * bindingInProgress keeps onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * context actions run, and shareMenuEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver field is non-null only while that receiver is registered; onStop unregisters
     * and nulls it, and onStart creates a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private int controlsBackgroundColor;
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's onServiceConnected and onStop; onStart binds only when it is
     * false.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, by refreshPlaylistView or by onServiceConnected, whichever first finds both
     * playlist and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track-info dialog; onSaveInstanceState reads its scroll position and
     * onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved in the instance state and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; they live in fields rather than in the dialog, so
     * onSaveInstanceState can store them and a recreated activity can show the dialog again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a Parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The one URI that hasValid7Html reports as invalid. Declared volatile, so a write made on
     * another thread is seen by the UI thread.
     */
    volatile String lastInvalidHtml;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand; it
     * decides between loading through the manager and building the list directly, and whether
     * onStop and onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where playlist and service are both present plays track 0;
     * onCreate clears it.
     */
    private boolean pendingAutoRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so the spinner can be shown on it; null until the options menu is
     * built, or when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh spinner should be showing; it lasts until the menu exists and is saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * File name the playlist manager uses to save and load this playlist.
     */
    private static final String AUDIO_FILE_NAME = "Audio543615_playlist.json";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each value doubles as the request code given to ActivityCompat.requestPermissions and as
     * pendingRequestCode, so onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu entries carry the action in their group id and the track index in their item
     * id, and onContextItemSelected dispatches on the group; onCreateItemContextMenu adds entries
     * for track info, ringtone, notification, alarm and share.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    // save and restore our state
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys for the instance-state bundle and the preference files: PLAYLIST_MODE and REPEAT_MODE
     * go to getAppPreferences, LIST_INDEX, PLAYER_STATE and CURRENT_TRACK_INDEX to the activity's
     * own preferences. Renaming a key loses values already saved under it.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_INVALID_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // UI-related fields (playback controls)
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and cached; onStop and playTrack null some of them so
     * they are looked up again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog is meant to be on screen; its OK and cancel listeners clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared against the no-track text.
     */
    private String statusText;
    /**
     * Blinks the current-time label while playback is paused: each tick applies the current
     * titleBlinkVisible value and then flips it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the busy state of the refresh item by expanding its action view; when the menu has not
     * been built yet, it only records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        // The menu item may not exist yet; the spinner is started once the menu is created
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // Cleared because the spinner is now showing and nothing is left to defer.
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and forgets any deferred start in every case.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * With no service, or a service holding a different playlist, everything is reset to the idle
     * state; otherwise the bar's range and position come from the prepared player and a one-second
     * progress loop starts while it plays.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so their per-track state no longer shows this playlist as
                // active.
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            // Duration and position are read only from a prepared player; before that the bar
            // stays at zero.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when nothing useful is shown yet,
                // meaning no view, no text or the no-track text, so an error message set by a
                // broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeStr;
                // Positions are in milliseconds, like the bar's range; -1 from the service means
                // no position, shown as 0:00 with the bar at the start.
                int msecs = audioService.getPosition();
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    timeStr = TimeFormatter.format(msecs);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }

                setCurrentTimeText(timeStr);

                msecs = audioService.getDuration();
                timeStr = msecs != -1 ? TimeFormatter.format(msecs) : "0:00";
                setTotalTimeText(timeStr);

                if (audioService.isPlaying()) {
                    // Starts the progress loop; progressUpdater reposts itself each second for as
                    // long as the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every refresh. A drag by the user seeks only if the service holds this
            // playlist, but the current-time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // updatePlayPauseButtons also checks isPlayingPlaylist, so the pause button shows only
            // for this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * One tick of the progress loop: copies the service position to the bar and label and reposts
     * itself one second later while playing. It ends on its own once the service is gone, onStop
     * has nulled the seek bar, or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int msecs = audioService.getPosition();
                String timeStr;
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    timeStr = TimeFormatter.format(msecs);
                } else {
                    seekBar.setProgress(msecs);
                    timeStr = "0:00";
                }

                setCurrentTimeText(timeStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to write the playlist to AUDIO_FILE_NAME. The intent carries only
     * the action and file name; the Playlist object is handed over through the static
     * setLoadedPlaylist before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.SAVE", null, Audio543615.this, Audio543615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_FILE_NAME);
        Audio543615_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible, so a tick that hid it does not leave it
     * hidden; does nothing before the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the effective modes, which read the saved preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Builds share text for a track, wrapped in the listening_to string. The title gets a
     * bracketed part with whichever of artist, album and year are non-empty, for example title
     * Song, artist Ann and year 1999 give Song (Ann, 1999), and a remote item also gets its URI
     * after a space. With no title the URI alone is used; with neither, an empty string is
     * formatted in.
     */
    private String describeItem(AudioItem item) {
        String listeningMsg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String composer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveComposer || haveAlbum || haveYear) {
                    title += " (";

                    if (haveComposer) {
                        title += composer;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                listeningMsg = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningMsg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningMsg);
    }

    /**
     * Asks the playlist manager to load the saved playlist from AUDIO_FILE_NAME, passing maxAge in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.LOAD", null, Audio543615.this, Audio543615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_FILE_NAME);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when metadata for a track has been fetched or could not be. It clears the task and
     * item at once, so a late cancel of the progress dialog does nothing, then posts to the
     * UI-thread handler to close the progress dialog, fill the track-info fields and open the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        // Run this on the UI thread using the thread's handler
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String metadata = "";
                    // The result is compared by reference with TrackMetadata2.empty(); only a real
                    // result adds the song title under the track title, separated by two line
                    // breaks, plus the status, listener and bitrate lines.
                    if (info != null && info != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if  (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status shows the online text, zero the offline text.
                        metadata = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        metadata += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        metadata += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        metadata += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections,
                    // and the scroll offset starts at the top for the new item.
                    trackShoutcast = metadata;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Audio", "Show Track Info", hasValid7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and, if the service has one, to the
     * service's playlist, then redraws the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when its order differs from the
            // activity's freshly shuffled list; when the two already have the same order, a second
            // shuffle is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The SHUFFLE case keeps the current drawable and changes only its tint; the other cases set
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks drawable and tint for a repeat mode: OFF and unknown modes get the plain icon in the
     * inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the
     * active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter call replaces this filter, so the icon ends up
                    // in activeColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the indicator,
     * stores the name under REPEAT_MODE and shows the message if one is given; with no service or
     * playlist only the icon and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers back presses and outside touches.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ANDed with isPlayingPlaylist, so
     * while the service plays another playlist the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True only if the cache service is bound and the local file it maps the path to exists; a
     * null or empty path counts as not cached.
     */
    private boolean isCached(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * A null URI is never valid; any other URI is valid unless it equals lastInvalidHtml.
     */
    private boolean hasValid7Html(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings. It remembers the
     * request and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult picks up; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step: ensures storage write permission, then sets the sound. Without permission it
     * asks, showing an explanation first when the platform says one is due, using the type as
     * request code, and returns; onRequestPermissionsResult then finishes with the stored pending
     * values. With permission it calls setAsMedia at once and clears the pending request.
     */
    private void setRingtoneOrRequestPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Request storage permission if it hasn't been granted yet
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type given above, so the
                                // permission result arrives with the same request code.
                                ActivityCompat.requestPermissions(Audio543615.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            return;
        }

        // Types other than the three request codes match no case and only clear the pending state.
        switch (type) {
            case REQUEST_RINGTONE:
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reuses one Toast and only changes its text, so a quick series of messages replaces the shown
     * one instead of queuing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeStr);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A color of -1 means derive the
     * active color from the text color of the theme named by the toolbar_theme attribute; if that
     * attribute does not resolve, activeColor keeps its previous value. The inactive color is the
     * theme's secondary color for the active one, or the active color itself when no theme
     * resolves.
     */
    private void applyThemeColor(int color) {
        // If no color was given, derive one from the toolbar theme
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else{
            activeColor = color;
        }

        // The inactive color is derived from the toolbar theme as well
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Tint the playback controls
        ImageView imageView = findViewById(R.id.play);
        // Play, pause, the title, both time labels and prev/next get the active color; shuffle and
        // repeat start with the inactive color until updateShuffleIcon or updateRepeatIcon tint
        // them per mode.
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Hands a track to SetRingtoneService to become the sound of the given RingtoneManager type.
     * It stops with a long toast when external storage is not mounted, the track is a live stream,
     * a ringtone is asked for on a device without telephony, the index is not valid or there is no
     * playlist; item, playlist folder and type travel as intent extras.
     */
    private void setAsMedia(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio543615.this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null){
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null){
                if (audioItem.type.isLiveStream()){
                    Toast.makeText(Audio543615.this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio543615.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Audio543615.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(Audio543615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio543615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeStr);
    }

    /**
     * Starts playback of the track at index. The playlist's current index is set first and the
     * item is fetched from the adapter; a null item ends the call there, and without a service
     * nothing plays. Otherwise the service gets this playlist and a play intent with the index; if
     * not yet bound a bind starts and onServiceConnected refreshes the UI, else the UI is
     * refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio543615.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            titleView = null; // make sure it is re-acquired on next use
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the title survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getMediaTypeName(int typeFlag) {
        int resId;

        switch (typeFlag) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeFlag);
        }

        return getString(resId);
    }

    @Override
    public final void loadAds(){
        super.loadAds();
        // Puts a banner into contentAdLayout after the base class has loaded its ads.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses(){
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds(){
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle(){
        return getString(R.string.Audio543615_activity_title);
    }

    /**
     * A background color of -1 leaves the control bar as it is, and a theme color of -1 makes
     * applyThemeColor derive one.
     */
    @Override
    protected final void applyColors(int bkColor, int themeColor){
        if (bkColor != -1) {
            controlsBackgroundColor = bkColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(themeColor);
    }

    /**
     * Lowercases the type, so the result is audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A Playlist built from an expander with no tracks added, carrying the key,
     * automatic expansion, the current modes and this class's name, goes through
     * setLoadedPlaylist, while the intent carries the array ids and file name. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543615_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543615/playlist_126";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio543615_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543615_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543615_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543615_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543615_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_FILE_NAME);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Row taps with a negative index are ignored; any other index goes to playTrack and is logged
     * as a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getString(R.string.Audio543615_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543615");
    }

    /**
     * Builds the long-press menu of a row, each entry using its action as group id and the row
     * index as item id. Nothing is added for an index outside the playlist; a null item gets the
     * generic title and no track-info entry. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO,  index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) menu.add(GROUP_RINGTONE,  index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)          menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)                 menu.add(GROUP_ALARM,       index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)               menu.add(GROUP_SHARE,       index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the action a context entry stands for on the track whose index is its item id. An id of
     * -1 and unknown groups go to the base class; every handled group returns true, even when its
     * guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch, and
            // showTrackInfo later closes it and opens the info dialog.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled){
                    // Setting a sound is a two-step chain: the write-settings grant first, then
                    // storage permission inside setRingtoneOrRequestPermission.
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmSoundEnabled){
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            // Shares describeItem's text through a plain-text ACTION_SEND intent; a missing item
            // or playlist shows an error toast and nothing is sent.
            case GROUP_SHARE:
                if (shareContextEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String listeningTo = describeItem(trackItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, LabelResolver.getLabel(this, this.currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(Audio543615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio543615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a track and plays it once the download ends. A PendingIntent for the
            // service's PLAY action carries the index, playlist id, manager prefix, optional title
            // and a second PendingIntent that reloads the saved playlist. The bound cache service
            // is asked directly; when unbound, a DOWNLOAD intent goes to it. Live streams and
            // non-downloadable items are skipped.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent apart from
                        // ones made for earlier downloads, since PendingIntents sharing a request
                        // code whose intents differ only in extras are treated as the same.
                        int requestCode = IdGenerator.next();
                        String title = selItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543615_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio543615_PlaylistManager.createLoadIntent(this, AUDIO_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio543615_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543615");
                        } else {
                            Toast.makeText(Audio543615.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound cache service or, when
            // unbound, a DOWNLOAD intent with AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null) {
                        cacheService.cancelDownload(selItem.uri);
                    }
                }
                break;

            // Deletes the cached copy through the bound service or, when unbound, through a DELETE
            // intent to it.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            // Both play entries go through playTrack alike.
            case GROUP_PLAY:
            case GROUP_PLAY_CACHED:
                playTrack(index);
                getAnalyticsEventName();
                getString(R.string.Audio543615_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543615");
                break;

            // Pause and stop act only on the track the service is currently at in this playlist;
            // for any other row they do nothing.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the service's current track in this playlist, playback seeks to 0 and its cache
            // entry's stored size is reset; for other tracks only the cache entry is reset, which
            // needs the bound cache service. The list is redrawn only when something changed.
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemSize(playlist.getItemUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order: inflates the control bar, wires the buttons, sets up the
     * list, restores saved state, reads the autoplay request, then gets the playlist by waiting
     * for a manager job already running, asking the manager to load it, or building it from the
     * resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543615_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the music_controls layout; View.NO_ID keeps whatever id the
            // inflated root already has. If inflation gives nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null)  playButton  = findViewById(R.id.play);
        if (playButton != null)  playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not change the list view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore UI state, if any
        boolean haveTrackInfo = false;
        // A non-null bundle means recreation; the track-info fields, title and menu flags come
        // back from it. haveTrackInfo becomes true when a dialog was showing or a fetch was under
        // way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            haveTrackInfo = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString(LAST_INVALID_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) haveTrackInfo = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle runs only when a title was saved.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check for an autoplay intent
        Intent autoPlayIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity on rotation
        // does not restart the track.
        if (autoPlayIntent != null && savedInstanceState == null) {
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoRefresh = false;

        // While the manager is still loading or expanding, no new request is sent and the coming
        // broadcast delivers the playlist. On a fresh start the expandable flags are computed
        // here, after recreation they came from the bundle, and the spinner resumes when an
        // expansion is under way.
        if (Audio543615_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543615_track_types, R.array.Audio543615_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio543615_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543615_track_types, R.array.Audio543615_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed instead when a
                // track-info dialog or fetch is being restored.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0 : 24L * 60L * 60L * 1000L); // max cache age is 1 day
            } else {
                // Create the playlist from static data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without a round trip through the manager.
                expander.key = "Audio543615/playlist_126";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio543615_track_files, R.array.Audio543615_track_titles, R.array.Audio543615_track_descriptions, R.array.Audio543615_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the display rotation at creation.
        if (null != display) lastRotation = display.getRotation();

        // -1 makes applyThemeColor derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist
     * otherwise, and scrolls to the saved position. Then, when a service is present, it serves a
     * pending autoplay request or, if pendingAutoRefresh is set, plays track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio543615.this, this, this, playlist, R.layout.audio_list_row_audio543615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or
                // paused on a different playlist; a paused session of this playlist or any playing
                // session is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when it did not start playback, so it runs at most
                // once.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoRefresh) {
                    return;
                }

                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            }

            pendingAutoRefresh = false;
        }
    }

    /**
     * Named preference file for the mode settings, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getAppPreferences(){
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode. Because readSavedShuffleMode falls back to SEQUENTIAL when nothing
     * is stored, the playlist and service fallbacks apply only when getAppPreferences returns
     * null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode(){
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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
     * Returns the saved mode. Because readSavedRepeatMode falls back to OFF when nothing is
     * stored, the playlist and service fallbacks apply only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    private Playlist.RepeatMode readSavedRepeatMode(){
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // OFF is used when nothing is stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode(){
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name; SEQUENTIAL is used when nothing is stored.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is playing; UI paths use
     * it to choose between talking to the service and changing only the local list.
     */
    private boolean isPlayingPlaylist(){
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the user must grant write-settings access; earlier versions need no
     * grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a phone type of NONE means none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
     * when needRefreshAction is set; a spinner start requested before the menu existed is carried
     * out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu; items left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                // With a prepared player the share text uses the service's now-playing text,
                // unless it is the no-track text, plus the stream URI for a remote item; otherwise
                // it describes the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += streamItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = describeItem(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the label for currentTrackIndex is used instead.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, LabelResolver.getLabel(this, this.currentTrackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;

            // This entry shows only the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before asking the manager to rebuild the playlist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio543615_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543615");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode change the item also
            // reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the effective modes each time the menu opens; a repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu; MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()){
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Prev and next go through the service when
     * it holds this playlist, and otherwise only move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, Audio543615.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio543615_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543615");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio543615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio543615.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio543615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time with a toast.
            case R.id.indicator_shuffle:
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from what the manager
     * last recorded: an EXPANDED status triggers a new expansion, a SAVED status a load accepting
     * data up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio543615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // reload the playlist to reload the cached data
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist
                loadPlaylist(24L * 60L * 60L * 1000L); // max age is 1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can use it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The track-info scroll offset is read from the live dialog view only while the dialog is
     * showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save UI state changes to the savedInstanceState (see onCreate)
        if (trackInfoItem != null) state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        state.putString(LAST_INVALID_HTML, lastInvalidHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackTitle);
        state.putString(TRACK_INFO_ALBUM, trackAlbum);
        state.putString(TRACK_INFO_ARTIST, trackArtist);
        state.putString(TRACK_INFO_YEAR, trackYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Marks that the activity is handing over a non-configuration instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects to both services and the broadcasts for the visible lifetime, all undone in onStop,
     * then refreshes the controls; on a fresh start that refresh shows the idle state until
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, Audio543615.this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receives the service's state, now-playing, position, track and error broadcasts.
            IntentFilter intentFilter1 = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            intentFilter1.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter1.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            intentFilter1.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            intentFilter1.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter1);
        }

        if (ringtoneReceiver == null) {
            // Receives the results of SetRingtoneService.
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
        }

        if (playlistReceiver == null) {
            // Receives the outcomes of the manager's load, save and expand jobs.
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        boolean saveSync = playlistExpandable && !Audio543615_PlaylistManager.isSavingOrExpanding(this);
        if (saveSync) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The blink resumes from onServiceConnected after the service is bound again on start.
        stopTitleBlink();
        // stopTitleBlink does nothing while currentTimeView is null, so the blinker is stopped
        // here directly as well.
        if (titleBlinker != null) titleBlinker.stop();

        // Dropped so the next start looks them up against the current layout.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the chain continues with the storage step; otherwise the pending request
     * is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a set-sound request after the storage permission dialog; an empty result array
     * means the dialog was cancelled, and then nothing is set. Other request codes go to the base
     * class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing volume fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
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
     * Takes the manager's answers. A loaded or expanded playlist replaces the activity's one,
     * keeps the saved modes and is reconciled with the service; a not-loaded answer starts an
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service had no
                // playlist or the previous one; only then does the service get the new list below.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio543615_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // A load writes the playlist back through the manager; the expand branch skips
                    // this because expandPlaylist already asked for saving after expansion.
                    savePlaylistState();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the paused blink, which refreshPlaybackUi does not handle.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio543615_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }  else if ("com.mivorio.dev712412.app984435.Audio543615.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle any errors
                String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");

                // valueOf throws for a status that is not a PlaylistStatus name; statuses other
                // than ERROR_EXPANDING are ignored.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's playback state and current track over to a newly loaded playlist
    private void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Both callers set the playlist field to loadedPlaylist first, so the isIdentical check
        // compares the service's list with the new one. A service list for a different playlist is
        // left untouched. For the same playlist, the service's current index is kept when its item
        // matches the service's current item; otherwise that item is searched by item, then by
        // URI, and set if found. The service's state is then copied and the list handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: if the current item now sits at position 4 in the loaded
                            // list, index becomes 4; if neither search finds it, index stays -1
                            // and isValidIndex leaves the current index unchanged.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts arriving while it holds another playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                switch (playbackState) {
                    // A new track is being prepared: title from the service, pause button shown,
                    // blink stopped and position reset to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes everything and restarts the progress loop; Paused
                        // shows play and blinks the time; Stopped resets the bar and clears a real
                        // title to empty text while leaving the no-track text in place.
                        refreshPlaybackUi(); // updates buttons, current position, track title, etc.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text; while the service is stopped and a real
                // title is showing, the new text is replaced by an empty one.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * On connection, takes the service from the binder, refreshes the controls and resumes the
     * paused blink. It then reconciles playlists: a non-empty service list for the same playlist
     * replaces the activity's one, so both share the service's object and current index; an empty
     * or missing service list is filled with the activity's one; a service list for another
     * playlist is left as is. Last it serves a pending autoplay or auto refresh that
     * refreshPlaylistView could not serve without a service.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist updatedPlaylist = audioService.getPlaylist();
                if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(updatedPlaylist)) {
                        playlist = updatedPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value until the next connection or
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Tell the service which cache files to use
            cacheService.selectCache("audio_cache.dat");
            // selectCache runs before loadAndMerge, so the shared cache file is chosen first and
            // then this screen's own cache file is merged into it.
            cacheService.loadAndMerge("Audio543615_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Disconnecting also drops pendingCallback.
            pendingCallback = null;
        }
    };

    /**
     * Builds each managed dialog once per id: the track-info dialog from the audio_track_info
     * layout, whose OK and cancel both clear showingTrackInfo, and an indeterminate progress
     * dialog for metadata fetches.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dlgBuilder.
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // The dialog is closing.
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops a running fetch and removes the dialog, so the next
                        // showDialog builds a fresh one; with no task running the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Runs each time a managed dialog is shown. For track info it fills title, artist, album,
     * year, stream metadata and description, hiding the heading, separator and text of each empty
     * section. For the progress dialog it starts the metadata fetch suited to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View allMusicView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (allMusicView != null) allMusicView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (allMusicView != null)   allMusicView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null)    textView.setVisibility(View.GONE);
                    }


                    allMusicView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (allMusicView != null) allMusicView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (allMusicView != null)   allMusicView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null)    textView.setVisibility(View.GONE);
                    }

                    allMusicView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (allMusicView != null) allMusicView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (allMusicView != null)   allMusicView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null)    textView.setVisibility(View.GONE);
                    }

                    allMusicView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (allMusicView != null) allMusicView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (allMusicView != null)   allMusicView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null)    textView.setVisibility(View.GONE);
                    }

                    allMusicView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (allMusicView != null) allMusicView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the text has been laid out; before
                            // layout there is no height to scroll into.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (allMusicView != null)   allMusicView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null)    textView.setVisibility(View.GONE);
                    }
                }
                break; // done with DIALOG_TRACK_INFO

            case DIALOG_PROGRESS:
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    // Live streams use StreamInfoTask2 on the URI unless it is the one recorded as
                    // invalid, in which case the dialog opens at once with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (hasValid7Html(trackItem.uri)) {
                            trackInfoItem = trackItem;

                            StreamInfoTask2 task = new StreamInfoTask2(new Audio543615TrackInfoDownloadListener(this, trackItem));
                            trackInfoTask = task;
                            task.execute(trackItem.uri); // get the metadata, then display it

                        } else {
                            showTrackInfo(trackItem, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        MetadataCallback callback = new Audio543615TrackInfoMetadataCallback(this, trackItem);

                        // Assets are read through a file descriptor, with a playlist folder put in
                        // front of the URI, for example folder sounds and URI a.mp3 give
                        // sounds/a.mp3. If opening fails, the task and item are cleared and a
                        // fallback runnable is posted.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            AssetFileDescriptor assetFd = null;
                            try {
                                String fileToPlay = trackItem.uri;

                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileToPlay = playlist.folder + "/" + fileToPlay;
                                }

                                assetFd = getAssets().openFd(fileToPlay);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio543615TrackInfoFallbackRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Other items are fetched by StreamInfoTask from their URI; results
                            // come back through the metadata callback.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri); // get the metadata, then display it
                        }
                    }
                } else {
                    // With no item to fetch for, a runnable reporting unavailable info is posted
                    // and the error is logged.
                    if (handler != null) {
                        handler.post(new Audio543615TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Puts the bar at the start and the label at 0:00 without changing the bar's range.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and the
     * service's playback. The activity field must be set before execute, and doInBackground reads
     * the activity's playlist and services from the worker thread. It returns true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio543615 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistChanged = false;

            // Reconcile the cached state of each track with the cache service
            if (activity.playlist != null && activity.cacheService != null) {
                // Cached copies count only when phone-storage caching is on and the file exists;
                // auto-download decides whether queued items are started.
                boolean usePhoneStorage = CacheSettings.isCacheEnabled();
                boolean automaticallyDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playListLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item; isCurrentItem only matters together with playListLoaded.
                    AudioItem currentItem = playListLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached but without a usable file loses the
                                // flag.
                                if (cacheItem.cached) {
                                    if (!(usePhoneStorage && activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (usePhoneStorage && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream items are
                                // handed to enqueueDownload; records still marked playing or
                                // streaming are set to STOPPED unless they are the service's
                                // current track of this playlist.
                                if (automaticallyDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.enqueueDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop items that are no longer the current one
                                    if (!playListLoaded || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // Reflect the playback state of the current item
                            if (playListLoaded && isCurrentItem) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // it plays and PAUSED while paused; a stopped track keeps its
                                // record.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(usePhoneStorage && activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (usePhoneStorage && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return playlistChanged ? true : false;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed a record and was not cancelled.
            boolean playlistChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
