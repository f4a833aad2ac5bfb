/*
 * Plays one playlist through AudioService and caches its tracks through AudioCacheService, both
 * bound while the screen is started. The playlist comes from Audio543618_PlaylistManager through
 * LOAD, EXPAND and SAVE start intents and returns in local broadcasts. PlaylistManagerReceiver
 * adopts each result, syncs it with the service and shows it in the RecyclerView. The service
 * connection and AudioServiceReceiver keep seek bar, title and buttons in step with playback of
 * this list only. Track info runs progress dialog, fetch task, callback, then info dialog, and
 * system sounds pass through write-settings and storage permission steps, with the request kept in
 * pendingRingtoneType and pendingTrackIndex.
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
 * Audio player screen for one playlist. It binds to AudioService for playback, uses
 * AudioCacheService for downloads when connected and start intents otherwise, and exchanges
 * playlists with Audio543618_PlaylistManager through start intents and local broadcasts. Most
 * controls act only while the service plays this screen's playlist.
 */
public class Audio543618 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids for showDialog and removeDialog. Preparing the progress dialog starts the
     * fetch, while preparing the info dialog copies the saved fields into its view. showTrackInfo
     * removes the progress dialog before it shows the info dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_GETTER = 3;
    /**
     * Request code for the write-settings screen, kept apart from the ringtone permission codes 1
     * to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids choose the action; the item id carries the track index.
     */
    protected final static int GROUP_ID_SHARE = 4;
    protected final static int GROUP_ID_RINGTONE = 1;
    protected final static int GROUP_ID_ALARM = 3;
    protected final static int GROUP_ID_NOTIFICATION = 2;
    protected final static int GROUP_ID_TRACK_INFO = 6;
    protected final static int GROUP_ID_QUEUE_DOWNLOAD = 11;
    protected final static int GROUP_ID_DOWNLOAD = 12;
    protected final static int GROUP_ID_CANCEL_DOWNLOAD = 13;
    protected final static int GROUP_ID_PLAY_TRACK = 14;
    protected final static int GROUP_ID_PLAY_TRACK_DEBUG = 15;
    protected final static int GROUP_ID_PAUSE_TRACK = 16;
    protected final static int GROUP_ID_STOP_TRACK = 17;
    protected final static int GROUP_ID_SEEK_0 = 18;
    protected final static int GROUP_ID_DELETE_DOWNLOAD = 19;

    private static boolean enabled = true;
    /**
     * Static, so it outlives each instance of this screen.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Accent colour last passed to applyColors; it stays 0 until a resolved colour arrives.
     */
    private int accentColor;
    /**
     * Copy of the text last put in the title line, written only through setTrackTitle and saved as
     * StatusText. refreshPlaybackControls and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether a service title may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. It is null
     * before the first connection, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding, so onStart binds once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. While it is null, download and delete fall back
     * to start intents to AudioCacheService, cancel and the seek-to-0 size reset do nothing, and
     * cachedFileExists reports false.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its onPostExecute repaints rows only when it was not
     * cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onCreate restores it, and onPrepareDialog scrolls back to it; each newly shown track
     * sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by setTrackInfo or the metadata callback and survive
     * recreation through the instance state. They are read only in onPrepareDialog, where a null
     * or empty value hides the matching section; a missing title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A context menu choice sets it before the progress dialog
     * appears, and onPrepareDialog reads it to pick the fetch. onSaveInstanceState keeps it as
     * GettingTrackInfo, and showTrackInfo, cancellation, an asset open failure or onDestroy clear
     * it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. onPrepareDialog assigns it; showTrackInfo, cancelling the progress
     * dialog, an asset open failure and onDestroy clear it, the last two after cancelling it. The
     * cancel listener acts only while it is non-null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a single URI, so a newer failure replaces an older one. isNewTrackInfoHtml compares
     * against it, and it survives recreation as LastBad7Html.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the playlist is loaded from, or expanded into, the manager's file rather than
     * built directly in onCreate. It shows the refresh action, makes onStop save the playlist, and
     * makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service exist. refreshList and
     * onServiceConnected each clear it after acting, and an AutoPlayTrack extra takes precedence
     * over it.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the playlist is
     * not expandable, so the animation helpers check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers an animation start asked for before the menu existed. startRefreshAnimation sets
     * it when no item is found, and running or stopping the animation clears it; it is also saved
     * across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open. It is set before showDialog and cleared by
     * OK or cancel, it is saved across recreation, and onPrepareDialog fills the dialog only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * Once the service adopts this object, or this screen adopts the service's, both hold the same
     * instance, so index and order changes made here are seen by the player.
     */
    private Playlist playlist;
    private PendingAction pendingAction;
    /**
     * Views found lazily and then kept. onStop clears the seek bar and title references so they
     * are looked up again after a restart, while the time views stay cached.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to LabelResolver.getLabel when the share text would otherwise be empty; it starts at
     * -1.
     */
    int currentIndex = -1;
    /**
     * -1 means no sound request is pending; otherwise one of the internal codes 1, 2 or 3.
     */
    private int pendingRingtoneType = -1;
    /**
     * -1, or the playlist index for the pending sound request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colours, replaced once theme colours are applied.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop after unbinding. playTrack
     * binds again when it is false.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Each flag gates both adding its context menu entry and acting on that entry when chosen, so
     * clearing one removes the action entirely.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Blink phase of the time label: false makes the next tick hide it, true makes the next tick
     * show it.
     */
    private boolean dimToggle = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded once in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 when none, and reset after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it redraws the controls, reconciles the two playlists
     * and runs any pending autoplay; the binder carries the service through serviceRef.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Controls are redrawn from the service first, then the blink starts if this playlist
            // is paused, as after a playlist load.
            refreshPlaybackControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the lists once both exist. A matching service list is adopted, a missing
            // or empty one is replaced by this screen's list, and a service playing another list
            // keeps it. Autoplay waits until here because playTrack needs the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds a matching list, this screen adopts the
                    // service's object so both share one playlist, including its current index and
                    // order. A non-matching list is left with the service untouched.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's object means later playTrack, prev and next calls
                        // act on the very list the service plays.
                        playlist = serviceList;
                        // This startIndex and autoplay reset accompanies the service playlist
                        // changes throughout this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted object, so rows follow the
                        // service's order and current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service needs one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track named by the AutoPlayTrack extra wins over autoPlayFirst. Both are
                // cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Example: an AutoPlayTrack extra of 5 plays row 5 and also cancels
                    // autoPlayFirst. With the extra at -1 and autoPlayFirst set, row 0 plays
                    // instead.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons come from the stored modes, which take precedence over the service's own
            // values.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The index file is named after this screen; the cache file name is not.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's index is merged, so the merge
            // lands in it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio543618_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending action cannot run without the cache service, so it is dropped on
            // disconnect.
            pendingAction = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, marking paused
     * playback. showStatusText stops it and leaves the label visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is null until setCurrentTime first looks it up; ticks before that change
            // nothing, not even the phase.
            if (currentTimeView != null) {
                // Example: with dimToggle false the label is hidden and the flag becomes true, so
                // the next tick shows it again.
                currentTimeView.setVisibility(dimToggle ? View.VISIBLE : View.INVISIBLE);
                dimToggle = !dimToggle;
            }
        }
    });

    /**
     * Runs once per second while the service reports playing and stops rescheduling itself
     * otherwise. A position of -1 means none is known and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Posted on the seek bar, so the next run is tied to that view. Once isPlaying
                    // turns false no further run is queued; refreshPlaybackControls starts it
                    // again, for example from a Playing broadcast.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The refresh item may not exist yet, because onCreate runs before the options menu is built.
     * The flag makes onCreateOptionsMenu start the animation once the item is found.
     */
    private void startRefreshAnimation() {
        boolean menuNotReady;
        // Example: called from onCreate before the menu exists, the flag becomes true; called
        // after the menu exists, the action view expands and the flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            menuNotReady = false;
        } else {
            menuNotReady = true;
        }
        startProgressWhenActionReady = menuNotReady;
    }

    /**
     * Also clears the deferred start, so a menu built later does not animate after the work has
     * ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar on every call because onStop clears the reference. When the service is
     * not playing this playlist, the controls reset to an idle state instead of showing another
     * screen's track.
     */
    private void refreshPlaybackControls() {
        progressSeekBar = findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing is updated at all, not even the buttons or the
        // title.
        if (progressSeekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                // Rows are repainted so they reflect the idle state too.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressSeekBar.setEnabled(true);
                // Duration and position are read only once the service reports prepared; before
                // that the bar is enabled but stays at 0.
                if (audioService.isPrepared()) {
                    // The seek range is the service duration, so progress values and seekTo share
                    // its units.
                    progressSeekBar.setMax(audioService.getDuration());
                    // A null trackTitleView, cleared by playTrack and onStop, forces the title to
                    // refresh. Otherwise the service title replaces only a missing status or the
                    // no-track text, so messages set by broadcasts stay.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        progressSeekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    // A duration of -1 means none is known and shows 0:00, like the position.
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater, which keeps rescheduling itself
                        // while playback continues.
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not prepared yet: only the bar resets. The title and times keep their
                    // previous text until a Preparing or Playing broadcast arrives.
                    progressSeekBar.setProgress(0);
                }
                // The listener is installed only on this branch. The idle branch leaves any
                // earlier listener in place, but the bar is disabled there.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, because programmatic setProgress calls arrive with
                        // fromUser false. While another playlist plays, the label follows the
                        // thumb but nothing seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                // updatePlayPauseButtons checks the playlist match again, so pause shows only
                // while this list plays.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist object reaches the manager through a static setter and only the file name
     * travels in the intent, so it must be set before the service starts.
     */
    private void savePlaylist() {
        // onStop skips this call while the manager is already saving or expanding.
        // PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.SAVE", null,
                this, Audio543618_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and the load intent of a
        // queued download, so all four refer to one saved playlist.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543618_playlist.json");
        Audio543618_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time label visible. It is called when playback is preparing,
     * playing or stopped, and when the controls go idle.
     */
    private void showStatusText() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only when the service is paused on this playlist: after connecting, after a playlist
     * load and on a Paused broadcast.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Example: title Song, artist Ann and year 1999 give Song (Ann, 1999); with only the album
     * Live it gives Song (Live). Remote items then get a space and their URI appended. With no
     * title the URI alone is used, and with neither the text inside listening_to is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            // An item with no usable title but a URI shows the URI alone, whether or not it is
            // remote.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = audioItem.title;
                // Parentheses appear only if at least one of artist, album and year is non-empty,
                // and missing parts are skipped without stray commas.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their URI after the title and parenthesis; the title-less case
                // is handled by the else branch below.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is in milliseconds. onCreate passes
     * 86400000, or 0 while track info is shown or pending, and onRestart always passes 86400000.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.LOAD", null,
                this, Audio543618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543618_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info dialog fields from the item and, for streams, the server metadata
    private void setTrackInfo(AudioItem audioItem, TrackMetadata2 result) {
        // Called only from the runnable that showTrackInfo posts, so it runs on the handler's
        // thread just before the info dialog is shown.
        String infoString;
        // A null result or the empty result leaves only the item title, with no stream status
        // lines.
        if (result != null && result != TrackMetadata2.empty()) {
            String nl = System.getProperty("line.separator");
            // With a server title, the dialog title becomes the item title, a blank line, then the
            // server title.
            trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + nl + nl + result.getSongTitle() : audioItem.title;
            // Any nonzero status reads as online and 0 as offline. Current and unique listeners,
            // peak, maximum and bitrate follow, one per line, with the integers passed as format
            // arguments.
            infoString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            infoString = "";
        }
        trackInfoShoutcast = infoString;
        // Only stream metadata is filled in here. Artist, album and year are cleared, so their
        // sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, even for stream results.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be reached from a task's completion listener, so the dialog work is posted to the
     * handler created with the activity. The task and pending item are cleared first, so
     * cancelling the progress dialog no longer has any effect.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(DIALOG_TRACK_INFO_GETTER);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label is decided when the runnable runs, from whether the item's URI
                    // equals the last recorded bad URL at that moment.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE gets the active tint. SEQUENTIAL and any other mode reset the shuffle icon and get
     * the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the local playlist and the service's list are updated. They may be the same object
     * after onServiceConnected adopted it, so the second shuffle is skipped when the orders
     * already agree, keeping the two in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // Turning shuffle on reshuffles each time it is chosen; turning it off only changes
            // the mode and makes no shuffle call.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is also stored, and getShuffleMode reads it back ahead of the playlist's own
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. loadShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant makes older stored values throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        // The menu items pass null, so only the button taps show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF use the plain icon with the
     * active and inactive tint. An unknown mode falls back to the inactive plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than through its
     * playlist. The local playlist, the icon and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                // Stored by enum name and read back with valueOf; renaming a RepeatMode constant
                // makes older stored values throw.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Only the repeat button passes a message; the options menu passes null and stays silent.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, told apart by the which argument, and back goes to the
     * cancel listener instead. Both permission flows use this dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible, with pause shown only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean play) {
        play = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty, so callers treat the
     * file as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // A track info page that could not be parsed is not requested again
    private boolean isNewTrackInfoHtml(String url) {
        // Example: after a failure on URL u, isNewTrackInfoHtml(u) is false and any other URL
        // gives true. A null URL always gives false.
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * Stores the request so the permission and settings callbacks can finish it. With storage
     * access already granted, the sound is set at once. Otherwise Android is asked, after an
     * explanation when it says a rationale should be shown.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // When permission is already held, control goes straight to the switch at the end.
        // Otherwise the method returns here, and the sound is set later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is read when OK is pressed, so it becomes
                                    // the request code, just as in the direct request below.
                                    ActivityCompat.requestPermissions(Audio543618.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                default:
                                    // Any button other than the positive one drops the pending
                                    // request.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The sound code 1, 2 or 3 doubles as the permission request code, so
            // onRequestPermissionsResult knows which sound to set. A new sound type needs a case
            // in both switches and must not collide with other request codes such as
            // REQUEST_WRITE_SETTINGS (50).
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the internal codes 1, 2 and 3 to RingtoneManager types; other codes do nothing.
        switch (ringtoneType) {
            // Example: code 3 maps to TYPE_ALARM, so setAsSound receives the RingtoneManager type,
            // not 3.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reached only when permission was already held, so the request is finished here and
        // cleared.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different list that does not match the new one, nothing is changed.
     * Otherwise the current index is carried over. The service list's own index is trusted only
     * while it still points at the item being played; failing that, the item is searched for in
     * the new list, first as an item and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The receivers set the playlist field to the new list before calling, so this
                // compares the service list with that list. When isIdentical holds, the index step
                // is skipped and only the playback state is copied.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list has index 4 and row 4 still holds the playing
                    // item, so 4 is kept. If row 4 now holds another item, the playing item is
                    // looked up in the new list, say at 7, and 7 is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, such as -1 when the item was not found,
                    // leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no list; the new list is then set with no index
            // or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * On Android 6.0 and later, changing system sounds needs write-settings access, granted only
     * on a system screen. The answer returns in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stored before the dialog, so onActivityResult can continue the same request after the
        // settings screen returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This action string is the value of
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                            Intent changeWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings page for this app only.
                            changeWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                            startActivityForResult(changeWriteSettingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            // Any button other than OK, and cancelling the dialog, drop the stored
                            // request.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The view is looked up on first use and kept; with no view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no colour was resolved. The active colour then comes from the toolbar theme's text
     * colour, or keeps its previous value (initially 0xdfffffff) when there is no toolbar theme.
     * The inactive colour is derived from the active one and tints shuffle and repeat until a mode
     * is set.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // Example: with no toolbar theme, inactiveColor ends up equal to activeColor, so the
        // shuffle and repeat indicators look the same on and off.
        inactiveColor = activeColor;

        // The toolbar theme is looked up again for the inactive colour, even when a colour was
        // passed in.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // These locals shadow the button fields and are looked up fresh, so tinting works whether
        // or not the fields are set.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Live streams cannot become a sound, and ringtones also need isPhoneIdle. The service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then the phone check for ringtones. Each failure shows its own long toast and starts no
        // service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item and the could-not-get-selected-item
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the phone check.
                        if (isPhoneIdle() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view found here is also the one the blink runnable toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The local current index is set even when the adapter has no item there. Playback starts only
     * when it has one and the service reference exists. When not yet bound, binding is requested
     * and the controls refresh on connection instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first, so the TRACK_INDEX sent below matches the playlist's current
            // index.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this very playlist object before the play intent, so the index
            // refers to the list this screen shows.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so setTrackTitle looks the view up again and refreshPlaybackControls shows
            // the new title.
            trackTitleView = null;
            // A disconnect clears only audioBound, so a service reference can outlive its binding.
            // The play intent then also binds, and onServiceConnected redraws the controls in
            // place of the refresh below.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    /**
     * Every title change passes through here, so statusText always matches the text last set, even
     * before the view exists.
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
     * Takes RingtoneManager types, not the internal codes 1 to 3. The internal alarm code 3
     * differs from TYPE_ALARM, which is 4; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Builds audio_event from the activity type name.
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The expander seeds
     * the manager with the key, the current modes and the owner. The manager is asked to save
     * after expanding, so the expanded handler does not save again.
     */
    private void expandPlaylist() {
        // Called from the refresh item, after a failed load and from onRestart after an earlier
        // expansion.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543618_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio543618/playlist_129";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The seed goes through the static setter before startService, since the intent carries
        // only resource ids, the file name and the save flag.
        Audio543618_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543618_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543618_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543618_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543618_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543618_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Autoplay runs only when the service is stopped, or paused on a different
     * playlist, so paused playback of this list is never restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio543618));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row is restored on every refresh, so a reload returns the list to where it
        // was.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Example: an AutoPlayTrack of 3 with the service stopped plays row 3. With the
            // service paused on this same list nothing starts, yet the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoPlayFirst stays set while the playlist or the service is missing, so
                // onServiceConnected can still act on it.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached whether the branch acted or declined, so each autoplay request is tried at
            // most once.
            autoPlayFirst = false;
        }
    }

    /**
     * Looks the bar up again if onStop cleared it; the Stopped broadcast uses this method.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // All audio activities share one preferences file
    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference always wins, because loadRepeatMode falls back to OFF rather than
     * null. The playlist and service are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * The stored preference always wins, because loadShuffleMode falls back to SEQUENTIAL rather
     * than null. The playlist and service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF applies when nothing was stored; a name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(val);
        }
        return repeatMode;
    }

    /**
     * Returns null only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL applies when nothing was stored; a name that is not a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(val);
        }
        return shuffleMode;
    }

    /**
     * The scroll position lives in this activity's own preferences, apart from the shared file
     * that holds the modes.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a refresh expansion.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; the top row is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state and current track index are stored alongside the list
                    // position.
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Draws both indicators from the stored modes; called after a service connection and after
     * each playlist load or expansion.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Guards most controls: the service's playlist has to match the one on this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 write-settings access is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True when there is no telephony service or the device reports any phone type. Only
     * PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The theme colour goes on to applyThemeColors, where -1 likewise means unresolved.
     */
    @Override
    protected final void applyColors(int accentColor, int themeColor) {
        // -1 means no accent colour was resolved, and the controls keep their layout background.
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * Nothing is added for an invalid index. A valid index with a null item gets the generic title
     * and no track info entry, but the sound and share entries remain.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The menu item id carries the track index and the group id picks the action;
                // onContextItemSelected reads both back.
                contextMenu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneIdle, the same check setAsSound repeats for
            // ringtones.
            if (ringtoneMenuEnabled && isPhoneIdle()) {
                contextMenu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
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
     * A negative index does nothing; otherwise the row plays and a Play event is logged, as from
     * the play context item.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        logPlayEvent();
        getString(R.string.Audio543618_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543618");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543618_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The banner goes into contentAdLayout after the base class's ads load.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Back from the system write-settings screen. If access was granted, the storage
                // permission step continues with the stored sound type and track; otherwise the
                // request is dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop act whenever the service is bound; prev
     * and next only move this list's selection while another list plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs the bound service; before connection a tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The service gets this screen's playlist before the play intent, so
                    // TRACK_INDEX refers to it; without a playlist, index 0 is sent.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 goes with every play intent in this class.
                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    logPlayEvent();
                    getString(R.string.Audio543618_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543618");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent even while another playlist is playing, unlike prev
                    // and next.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, prev and next only move this list's
                // selection and repaint the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // previous and next here only move the local selection; the service is not
                        // told.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. A known group returns true
     * even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. An id of -1 or an unknown
        // group goes to the superclass.
        int menuOption = item.getItemId();
        if (menuOption != -1) {
            int index = menuOption;
            switch (item.getGroupId()) {
                case GROUP_ID_TRACK_INFO: {
                    // Only the item is stored here; preparing the progress dialog starts the fetch
                    // that matches its source.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_TRACK_INFO_GETTER);
                        }
                    }
                    break;
                }
                case GROUP_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the settings screen comes first, and
                        // onActivityResult then continues into the storage permission step with
                        // the same code and index.
                        if (canWriteSettings()) {
                            // Here 1, 2 and 3 mean ringtone, notification and alarm, the codes
                            // that requestRingtonePermission and onRequestPermissionsResult switch
                            // on.
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case GROUP_ID_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case GROUP_ID_SHARE: {
                    // The share text is built from the chosen row's item, not from what the
                    // service is playing.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String emailText = buildNowPlayingText(audioItem);
                                if (emailText.length() == 0) {
                                    emailText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case GROUP_ID_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only downloadable, non-live items are queued; for any other item the
                        // choice does nothing.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, Android hands back an existing PendingIntent whose request
                            // code and intent match, and keeps its old extras; distinct codes keep
                            // this track's index and title attached.
                            int pendingIntentId = IdGenerator.next();
                            // The play intent names AudioService and its PLAY action directly
                            // rather than asking the bound service, so it works even when no
                            // service is bound.
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item1.title;
                            // The play intent is not sent now. It is wrapped in a PendingIntent
                            // for the cache service, carrying the track index, player type 0, the
                            // playlist id, the manager's action prefix, the title when present and
                            // a pending LOAD intent for this screen's playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543618_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", trackTitle);
                            }
                            // The load intent names the same file as savePlaylist and gets its own
                            // IdGenerator request code.
                            Intent loadIntent = Audio543618_PlaylistManager.createLoadIntent(this, "Audio543618_playlist.json");
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // When bound, the cache service takes the PendingIntent
                                    // directly. Otherwise the same request goes as a DOWNLOAD
                                    // start intent with AUTOPLAY true and the PendingIntent as
                                    // AUTOPLAY_INTENT.
                                    audioCacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                logPlayEvent();
                                getString(R.string.Audio543618_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio543618");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // The same downloadable, non-live guard as for queued downloads applies.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // When the cache service is not connected, the download goes through a
                            // start intent instead, without autoplay.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    // Cancel needs the bound cache service; while it is unbound the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_ID_PLAY_TRACK:
                case GROUP_ID_PLAY_TRACK_DEBUG: {
                    // Both play groups behave the same: the row plays and a Play event is logged.
                    playTrack(index);
                    logPlayEvent();
                    getString(R.string.Audio543618_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543618");
                    break;
                }
                case GROUP_ID_PAUSE_TRACK: {
                    // Pause acts only on this playlist's session, and only for a track the
                    // playlist can play.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case GROUP_ID_STOP_TRACK: {
                    // Stop acts only on this playlist's session, and only for a track the playlist
                    // can play.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // The stored position resets to 0 even when this list is not playing, provided the
                // cache service is connected. Rows repaint only if something was reset.
                case GROUP_ID_SEEK_0: {
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // Example: for the playing row of this list, the service seeks to 0 and,
                        // when the cache is bound, the row's stored size is set to 0. For any
                        // other row only the size reset happens.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete falls back to a DELETE start intent when the cache service is
                            // not bound.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and starts getting the playlist. It restores saved state, reads the
     * autoplay extra, then builds the playlist from resources, asks the manager to load its file,
     * or waits for a load or expansion already under way. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543618_activity_title);
        // With NO_ID the inflated controls keep the id from their own layout; if inflation yields
        // no view, the stub is hidden.
        ViewStub musicControlsLayout = findViewById(R.id.music_controls);
        if (musicControlsLayout != null) {
            musicControlsLayout.setLayoutResource(R.layout.music_controls);
            musicControlsLayout.setInflatedId(View.NO_ID);
            View controlsView = musicControlsLayout.inflate();
            if (controlsView == null) {
                musicControlsLayout.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the controls stub is inflated, and onClick handles all
        // their clicks.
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager; this same instance saves and restores the scroll
        // position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startExpanding = false;
        // Restores the track-info state. A dialog that was showing, or a fetch still pending,
        // makes the playlist load without an age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startExpanding = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startExpanding = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is redrawn at once; refreshPlaybackControls may replace it from the
            // service later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start, so a recreated activity does not replay the
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist. Only the menu state and the refresh animation are restored here.
        boolean needToLoadOrExpandPlaylist = !Audio543618_PlaylistManager.isLoadingOrExpanding(this);
        if (needToLoadOrExpandPlaylist) {
            // When Playlist.isExpandable is true for the track types and files arrays, the saved
            // playlist file is loaded, and the PLAYLIST_NOT_LOADED broadcast falls back to
            // expansion. Otherwise the playlist is built at once from the resource arrays.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio543618_track_types, R.array.Audio543618_track_files);
            if (playlistExpandable) {
                // Shows the refresh action. A saved playlist up to 86400000 ms (24 hours) old is
                // accepted.
                needRefreshAction = true;
                // Ignore the saved playlist's age while track info is shown or requested
                loadPlaylist((!showingTrackInfo && !startExpanding) ? 86400000L : 0L);
            } else {
                // Uses the same key, expand mode and owner as expandPlaylist, but adds the tracks
                // here, so the playlist is built synchronously and shown without a broadcast round
                // trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio543618/playlist_129";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
                    this,
                    R.array.Audio543618_track_files,
                    R.array.Audio543618_track_titles,
                    R.array.Audio543618_track_descriptions,
                    R.array.Audio543618_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After a configuration change these flags come from the saved state; only a fresh
            // start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543618_track_types, R.array.Audio543618_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543618_PlaylistManager.isExpanding(this)) {
                // An expansion already under way in the manager restarts the animation, and its
                // completion broadcast stops it.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once. onPrepareDialog fills or starts it on every show, and
     * removeDialog forces a fresh create next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Managed dialog: created once and refilled in onPrepareDialog each time it is
                // shown, including when Android restores it after a configuration change.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear the flag, so the dialog is not shown
                            // again after the activity is recreated.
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
            }
            case DIALOG_TRACK_INFO_GETTER: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while fetching stops the task. Once showTrackInfo has cleared the
                // task, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled, the stored item dropped and the dialog removed,
                        // so the next request builds a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTER);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, adjusts share and refresh, then lets the base class finish with
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        // The refresh action exists only for expandable playlists. A start that was deferred while
        // the item was missing is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled here; the service connection was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled go to the superclass. The shuffle items run but leave handled false, so
     * the superclass also receives them, and the repeat items count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, since refreshList restores it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                logPlayEvent();
                getString(R.string.Audio543618_activity_title);
                // Two Refresh events are logged, one labelled with this screen and one without a
                // label.
                Analytics.trackEvent("Audio", "Refresh", "Audio543618");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Share text prefers the service's track and adds the URI for remote items.
                // Otherwise it uses the playlist's current item, and as a last resort a label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // The menu stop acts whenever the service is bound, whichever playlist it plays.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position, player state and current index are saved each time the screen is
        // left.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the saved fields
     * into the view; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section with empty text is hidden together with its heading and divider line.
            // Only the description section restores the saved scroll offset.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Example: an empty or null title shows track_has_no_title, while the other
                    // sections are hidden instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow the same show-or-hide
                // pattern for heading, line and text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out.
                            // Scrolling earlier would be clamped to the old content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_GETTER) {
            // Starts the fetch that matches the item's source. This runs each time the managed
            // progress dialog is shown, so a fetch saved in onSaveInstanceState restarts after the
            // activity is recreated.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch server info; every other item reads its own metadata through
                // one callback, from an asset descriptor or from its URI.
                if (audioItem.type.isLiveStream()) {
                    // Stream server info is fetched only for URLs not recorded as unparseable;
                    // otherwise the dialog opens at once with only the item's own details.
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio543618TrackDownloadListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {audioItem.uri});
                        return;
                    }
                    // TrackMetadata2.empty() matches the identity check in setTrackInfo, so the
                    // shoutcast block stays blank.
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                MetadataCallback listener = new Audio543618MetadataCallbackImpl(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths are relative to the playlist's folder, if it has one
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and path a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves the path unchanged.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, as for a compressed asset; the catch then posts the
                        // item-only fallback.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Posted, so the fallback runs after this prepare call returns.
                            handler.post(new Audio543618TrackInfoErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI by
                // StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] {audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed and a toast shown. Posting keeps
            // the removal out of the prepare call.
            if (handler != null) {
                handler.post(new Audio543618TrackInfoUnavailableRunnable(this));
            }
            // The Error (AudioItem null) label is logged at once, while the toast is posted.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens.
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
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the OFF entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Finishes a storage permission request started by requestRingtonePermission; the request code
     * is the sound code 1, 2 or 3 and picks the RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denial, or an empty result as Android returns when the request is interrupted,
                // leaves the sound unset.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the track index stored by requestRingtonePermission before the system
                    // dialog appeared.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass, so a later result never reuses a stale track index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed from the manager's last status. An expanded one
        // is expanded again; a saved one is reloaded with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Any status other than EXPANDED or SAVED triggers nothing.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the menu animation flags, expandability and the title text;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // Saved only while a fetch is pending. onCreate restores it, and when the managed
            // progress dialog is shown again, onPrepareDialog restarts the fetch.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The bad URL survives recreation, so a stream whose page failed is not fetched again
        // after rotation.
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioBindRequested prevents a second bind in the gap between bindService and
        // onServiceConnected. onStop resets both flags after unbinding.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The bind uses an explicit START intent carrying player type 0.
            Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on the local broadcast manager, so only this app's broadcasts
        // arrive. Each one is unregistered in onStop.
        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is registered here, but PlaylistManagerReceiver takes no action on
            // it.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // Controls are drawn from whatever is bound now; onServiceConnected draws them again once
        // the service arrives.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds both services,
     * unregisters every receiver and drops the view references, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding; expansion already asks for a save
        // through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio543618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are cleared and looked up again after the restart.
        trackTitleView = null;
        progressSeekBar = null;
        // Stopping the animation also clears a deferred start, so a menu rebuilt after restart
        // does not animate.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts: LOADED and EXPANDED adopt the new playlist, NOT_LOADED
     * starts an expansion, and ERROR stops the animation after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old playlist. It is true when the service holds no list,
                // or holds one matching what this screen showed. It is false when nothing is bound
                // or the service plays another list.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes from preferences override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the playlist through the same static slot that savePlaylist
                // and expandPlaylist fill.
                Playlist loadedPlaylist = Audio543618_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList, so the adapter receives a list whose index
                    // was already carried over from the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saved right after loading, so the file carries the current modes.
                    savePlaylist();
                    // When updateService holds, the list is set on the service again, after
                    // syncServicePlaylist may already have set it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls and blinking are brought in line with the new list, as after a
                    // service connection.
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from resources.
            if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist. It must run before the field is overwritten,
                // since it compares against the previous playlist.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio543618_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Unlike the load branch, no save, control refresh or blink check follows
                    // here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app984435.Audio543618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; an unknown name makes
                    // valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the player's local broadcasts to the controls: state changes, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the service's title, stops any blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and the time, shows play and stops the blink.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // On stop, a title left on screen is blanked, but the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws all controls, which also restarts the once-per-second
                        // updater.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        // Paused shows play and starts the time label blinking until the next
                        // state change stops it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are repainted after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Example: while the service is stopped with Song X on screen, new text blanks the
                // line; with no_track on screen, the new text is shown. Empty or missing text
                // shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped with a track title still shown, the title is blanked instead
                    // of updated.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts its message in the title line.
            if (!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read from the background thread.
         */
        Audio543618 activity;

        /**
         * Walks every playlist row in the background and fixes cached flags against the files.
         * While the player is bound it also fixes the playing, streaming, paused and stopped
         * states, and it returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run: the cache setting decides whether cached
                // marks are kept, and the auto-download setting whether queued downloads are
                // resumed.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is the service's only when the service plays this playlist;
                    // otherwise AudioItem.empty() is compared against each row.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An item marked cached loses the mark when storage is
                                    // unavailable or its file is gone.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only with a network, and never for
                                // live or non-downloadable items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-file checks run; player states are left
                    // as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Rows the cache service does not know are left alone.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Example: a cached item with caching enabled and its file
                                        // present is skipped; if the file is gone the mark is
                                        // removed and changed becomes true.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Stays false when there is no playlist or cache service, so nothing repaints.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; changed unboxes the Boolean that method
         * returned.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows repaint only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
