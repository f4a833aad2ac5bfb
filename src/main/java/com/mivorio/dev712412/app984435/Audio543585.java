/*
 * Lists a playlist of audio tracks and controls their playback through a bound AudioService, with
 * a seek bar, play, pause, previous, next, shuffle and repeat controls. The list is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio543585_PlaylistManager, whose results come back as local broadcasts that replace the
 * playlist field and rebind the list adapter. Commands go to the service as startService intents,
 * while its state comes back through direct calls on the bound service and through
 * AudioServiceReceiver broadcasts; most UI updates first check that the service holds this
 * screen's playlist. Each track's context menu can set a ringtone after permission checks, share
 * the track, show track details fetched by background tasks, and manage cached downloads through
 * AudioCacheService. Bindings and receivers are set up in onStart and torn down in onStop.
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

public class Audio543585 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Private constants
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog id for the track details dialog; its view is inflated once in onCreateDialog
     * and refilled from the trackInfo fields in onPrepareDialog each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; onPrepareDialog starts the
     * background lookup for pendingTrackInfoItem when it is shown, and removeDialog discards it so
     * the next show builds a fresh one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Private fields
    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Background colour of the music controls bar, kept only when applyColors receives a value
     * other than -1.
     */
    private int musicControlsColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null, since user actions can arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * Registered in onStart, then unregistered and nulled in onStop, so a non-null value means it
     * is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service set when cacheServiceConnection connects; the download actions call it
     * directly when present and fall back to start intents otherwise, while cacheBound tracks
     * whether onStop must unbind.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Like audioServiceReceiver, each of these is non-null only between its registration in
     * onStart and its removal in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts keep the service and playlist manager notifications inside this app's
     * process; obtained in onCreate, before onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; while it runs, its background step reads the playlist and
     * both service references from the activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track details dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track details dialog, saved and restored across recreation and
     * reapplied after layout in onPrepareDialog; reset to 0 when a newly fetched dialog is shown.
     */
    int trackInfoScrollY;

    /**
     * Text blocks of the track details dialog; onPrepareDialog hides the heading, divider and text
     * of any block that is null or empty, and all six go into the saved state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched; saved as GettingTrackInfo so the lookup can be
     * restarted after recreation, and cleared when the details are shown or the lookup is
     * cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written from another thread is seen by isNewHtml on the main thread; a
     * live stream whose uri equals it skips the network lookup and shows empty metadata.
     */
    volatile String lastBad7Html;

    /**
     * Whether the track list comes from the playlist manager rather than straight from resource
     * arrays; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * clears it, and setupPlaylistView or onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has not been created yet or has no refresh
     * action; startRefreshProgress and stopRefreshProgress expand and collapse it as the busy
     * indicator.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a busy-indicator request made before the menu existed, so onCreateOptionsMenu can
     * replay it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog is open; onSaveInstanceState stores it so the dialog
     * state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Passed to LabelResolver as the fallback label when there is no track text to share; starts
     * at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction trackInfoCache;
    /**
     * The menu group (1, 2 or 3) and track position of a ringtone request waiting for a permission
     * answer; both return to -1 once the request finishes or is refused, and onActivityResult
     * resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Views found lazily by id; seekBar, trackTitleView and the others are reset to null in onStop
     * or playTrack so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart from the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;

    /**
     * Starting tint for the playback controls; applyThemeColors replaces it with the given colour
     * or the toolbar theme's text colour.
     */
    private int primaryIconColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from the primary
     * tint in applyThemeColors.
     */
    private int secondaryIconColor = -536870913;

    /**
     * True between onServiceConnected and the unbind in onStop or a disconnection.
     */
    private boolean serviceBound = false;

    /**
     * Stops onStart and playTrack from binding again while a bind is outstanding; cleared together
     * with serviceBound when onStop unbinds.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when the choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the elapsed time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created it,
     * which lets lookup callbacks show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; read only on a fresh
     * launch and reset to -1 once it has been acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The bind may complete before or after the playlist has been loaded, so onServiceConnected
     * has to handle both orders.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference; the cast assumes the binder is a
            // ServiceBinder.
            Audio543585.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio543585.this.serviceBound = true;
            // Controls are refreshed first so the seek bar and title match the service before any
            // playlist swap.
            Audio543585.this.updatePlaybackUi();
            if (Audio543585.this.audioService != null) {
                // Blinking resumes if the service is paused on this playlist, since the Paused
                // broadcast may have been sent while no receiver was registered.
                if (Audio543585.this.isServicePlayingPlaylist()) {
                    if (Audio543585.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio543585.this.blinkTimer != null) {
                            Audio543585.this.blinkTimer.start();
                        }
                    }
                }
            }
            // Reconciles the two playlists: if the service already holds an equal one, the
            // activity adopts the service's instance so both share one current index and player
            // state; if the service has none or an empty one, it receives the activity's.
            if (Audio543585.this.playlist != null && Audio543585.this.audioService != null) {
                Playlist servicePlaylist = Audio543585.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio543585.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps its current index and player state
                        // instead of overwriting them with the activity's copy.
                        Audio543585.this.playlist = servicePlaylist;
                        Audio543585.this.audioService.startIndex = 0;
                        Audio543585.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)Audio543585.this.recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced so a later play has
                    // something to index into; a different non-empty playlist is left untouched.
                    Audio543585.this.audioService.setPlaylist(Audio543585.this.playlist);
                    Audio543585.this.audioService.startIndex = 0;
                    Audio543585.this.audioService.setAutoPlay(false);
                }
                // Launch autoplay. && binds tighter than ||, so the track starts when the service
                // is stopped, or is paused on a different playlist; a service already playing is
                // left alone. Example: paused on this same playlist, so nothing restarts. Either
                // way the request is consumed.
                if (Audio543585.this.autoPlayTrackIndex >= 0) {
                    if (Audio543585.this.audioService.isStopped() || Audio543585.this.audioService.isPaused()
                            && !Audio543585.this.playlist.isSamePlaylist(Audio543585.this.audioService.getPlaylist())) {
                        Audio543585.this.playTrack(Audio543585.this.autoPlayTrackIndex);
                    }
                    Audio543585.this.autoPlayTrackIndex = -1;
                    Audio543585.this.autoPlayPending = false;
                }
                else if (Audio543585.this.autoPlayPending) {
                    // Without a specific index, a pending autoplay starts the first track.
                    Audio543585.this.playTrack(0);
                    Audio543585.this.autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which may differ from what the service reported.
            Audio543585.this.applyShuffleIcon(Audio543585.this.getPlaybackOrder());
            Audio543585.this.applyRepeatIcon(Audio543585.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBound is cleared so the next onStart or playTrack binds again; audioService
            // keeps its last reference until onDestroy.
            Audio543585.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service is given the shared cache file name and then this screen's own
     * cache file name to load and merge, in that order; both names are fixed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio543585.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio543585.this.cacheBound = true;
            Audio543585.this.audioCacheService.selectCache("audio_cache.dat");
            Audio543585.this.audioCacheService.loadAndMerge("Audio543585_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio543585.this.cacheBound = false;
            Audio543585.this.trackInfoCache = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks can arrive before the controls are inflated or after they are gone; nothing is
            // blinked then.
            if (Audio543585.this.currentTimeView == null)
                return;
            TextView textView;
            if (Audio543585.this.blinkVisible)
                textView = Audio543585.this.currentTimeView;
            else
                textView = Audio543585.this.currentTimeView;
            // Applies the current phase and then flips it, so successive ticks alternate visible
            // and invisible.
            textView.setVisibility(Audio543585.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            Audio543585.this.blinkVisible = !Audio543585.this.blinkVisible;
        }
    });

    /**
     * Polls the service position once a second while it plays and reposts itself; when playback
     * stops the chain ends, and updatePlaybackUi starts it again when the service reports Playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;
            int currentPosition = audioService.getPosition();
            // -1 means the service has no position, so the time label falls back to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting through the seek bar ties the callback to that view, and the next tick
                // is scheduled only while isPlaying stays true.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Shows the busy indicator by expanding the refresh action view. If the menu has not been
     * created yet, the request is stored in startProgressWhenReady and onCreateOptionsMenu calls
     * this again once refreshMenuItem exists.
     */
    private void startRefreshProgress() {
        boolean refreshAfter = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        else {
            refreshAfter = true;
        }
        this.startProgressWhenReady = refreshAfter;
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a menu created later does
     * not show the indicator.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * missing or plays another playlist, everything goes back to the idle state; otherwise values
     * are read only once the player is prepared, and the one-second updater starts when it is
     * playing. The seek bar is looked up on every call since onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows show per-track state, so the list is redrawn when playback is not on this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player; before that the bar
            // stays enabled at 0.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's now-playing text only replaces the title when the view has not
                // been found yet or the title is empty or the no_track placeholder, so an error
                // message set by the receiver is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");
                // Starts the polling loop one second from now.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call; only user drags are handled, and the seek goes
            // to the service only while it plays this playlist, though the time label always
            // follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the playlist in the manager's static current-playlist slot before the SAVE intent
     * starts, with the fixed file name; the outcome comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.SAVE", null, this, Audio543585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543585_playlist.json");
        Audio543585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the elapsed time back to visible, since the last tick may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for a track: the title, then the non-empty ones of artist, album and
     * year in parentheses, then the uri for remote items; with no title the uri alone is used.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). The result goes
     * through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String describedTrack = "";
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
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks carry their address so the recipient can open it.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                describedTrack = title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    describedTrack = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, describedTrack);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.LOAD", null, this, Audio543585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543585_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * Fills the dialog fields without showing anything. Metadata counts as absent when it is null
     * or the very object returned by TrackMetadata2.empty(), compared by reference. Otherwise the
     * stream's song title goes two line breaks below the item title, and status, listener counts,
     * peak, maximum and bitrate form the statistics block. Artist, album and year are always
     * emptied, so those rows are hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String nl = System.getProperty("line.separator");
        String shoutcast = "";
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = audioItem.title;
        }
        else {
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + nl + nl + metadata.getSongTitle() : audioItem.title;
            // A status of 0 is shown as offline and any other value as online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    
    /**
     * Receives the lookup result; clears the task state at once and posts the dialog work to the
     * handler, so it can be called from a worker thread. The progress dialog is removed before the
     * details dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    // A newly fetched dialog starts scrolled to the top; only restoration after
                    // recreation keeps an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on whether the item's uri differs from lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator with the primary colour while shuffling and the secondary colour
     * otherwise; only the sequential branch resets the drawable.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode playbackOrder) {
        int tintColor;
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playbackOrder) {
                case SHUFFLE:
                    tintColor = primaryIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    tintColor = secondaryIconColor;
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playback order on both the activity's and the service's playlist, persists it,
     * updates the icon and optionally shows a toast. The activity list is shuffled first, then the
     * service list is given the mode and shuffled only when needed.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is not shuffled a second time when hasSameOrder reports it already
            // matches the activity list, as when both fields hold the same object after
            // onServiceConnected adopted it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        applyShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadPlaybackOrder reads it back with valueOf, and
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks the repeat icon and tint: one-track and all-tracks end up with the primary tint, off
     * uses the plain repeat drawable with the secondary tint.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        int tintColor;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryIconColor;
                    break;
                case ONE_TRACK:
                    tintColor = primaryIconColor;
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    tintColor = secondaryIconColor;
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The tint applied last for both the all-tracks and one-track cases is the primary
            // colour.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE and optionally shows a toast; each step is skipped when its target is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        applyRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * so a service busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayButton = false;
        boolean showPauseButton = false;
        if (isPlaying && isServicePlayingPlaylist()) {
            showPauseButton = true;
        }
        else {
            showPlayButton = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        ImageButton imageButton = playButton;
        if (imageButton != null)
            imageButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null)
            imageButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the uri is non-null and differs from lastBad7Html; a null lastBad7Html matches no
     * uri.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Stores the request, then makes sure storage write permission is held before setting the
     * media. Without it the user sees a rationale dialog or the system prompt, and the answer
     * arrives in onRequestPermissionsResult under requestCode. With it the media is set right
     * away. Group 3 maps to type 4, the RingtoneManager alarm type; 1 and 2 are ringtone and
     * notification.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code so
                                // onRequestPermissionsResult can dispatch on it.
                                ActivityCompat.requestPermissions(Audio543585.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setMediaAs(pendingTrackIndex, 1);
                    break;
                case 2:
                    setMediaAs(pendingTrackIndex, 2);
                    break;
                case 3:
                    setMediaAs(pendingTrackIndex, 4);
                    break;
            }
            // Cleared after the immediate path so a later settings result does not replay the
            // request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the new playlist to the service, keeping the track that is currently playing
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either side is missing; when the service has no playlist, the new one
        // is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlayList = audioService.getPlaylist();
            if (servicePlayList != null) {
                Playlist.prepare();
                // If the service still holds the very list shown here, the swap needs no index
                // work; otherwise the new list is taken only when it is the same playlist, and a
                // different one leaves the service as it is.
                if (!servicePlayList.isIdentical(playlist)) {
                    if (!servicePlayList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: the service plays index 3 but index 3 now
                    // holds another track, so the playing track is searched for in the new list.
                    int currentTrackIndex = servicePlayList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlayList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's player state so UI reading it sees playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset after every playlist hand-over in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Lazily creates one toast and reuses it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user lets this package
     * modify settings; the result comes to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * resumes with the stored type and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Sets the primary tint to the given colour, or with -1 to the toolbar theme's text colour,
     * keeping the old value when that theme attribute is missing. The secondary tint starts as the
     * primary and is derived from the theme when available. Play, pause, previous, next, title and
     * both times get the primary tint; the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            primaryIconColor = color;
        }
        else {
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryIconColor = color;
            }
        }
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
        }
        View view = findViewById(R.id.play);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView textView = (TextView)view;
            textView.setTextColor(primaryIconColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView textView = (TextView)view;
            textView.setTextColor(primaryIconColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView textView = (TextView)view;
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks run in order: external storage, a playlist, a valid item, not a live stream, and for
     * the ringtone type a device with a phone radio; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through a local broadcast.
     */
    private void setMediaAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNonGsmPhone() && ringtoneType == 1) {
                        // isNonGsmPhone is false only when the phone type is 0, PHONE_TYPE_NONE;
                        // such devices cannot take a ringtone (type 1), while notification and
                        // alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is recorded in statusText even when the view is absent, so it can be saved and
     * shown later.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleString);
    }

    /**
     * Marks the index current, even when nothing then plays, hands the playlist to the service and
     * sends the play intent with that index. The item is read from the adapter, so nothing plays
     * when the adapter or item is missing. trackTitleView is cleared so the next title update
     * looks it up again. When unbound, it binds with the same intent and onServiceConnected
     * refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = playlistAdapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the play intent.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; setMediaAs passes only 1, 2 or
     * 4, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Lowercases the activity type, giving audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * carrying the key, the current shuffle and repeat modes and this class name is stored as the
     * manager's current playlist first; then the EXPAND intent passes the resource array ids and
     * asks for a save afterwards. The busy indicator stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // Intent extras for expanding the current playlist
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543585_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio543585/playlist_98";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio543585_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543585_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543585_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543585_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543585_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543585_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }
    
    /**
     * Creates the list adapter on first use, otherwise gives the existing one the new playlist,
     * then scrolls back to the saved row. When both playlist and service exist, any pending
     * autoplay runs with the same stopped-or-paused-elsewhere rule as onServiceConnected; when the
     * service is not bound yet, the request is left for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543585);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter a2 = (PlaylistAdapter)recyclerView.getAdapter();
            if (a2 != null) a2.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEquivalent) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean playlistsAreEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEquivalent) {
                    playTrack(0);
                }
            }
            // Both autoplay requests are spent here even when no track was started.
            autoPlayPending = false;
        }
    }
    
    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * The stored preference wins; since loadRepeatMode defaults to OFF whenever preferences exist,
     * the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) rm = playlist.repeatMode;
            else if (audioService != null) rm = audioService.getRepeatMode();
            else rm = Playlist.RepeatMode.OFF;
        }
        return rm;
    }
    
    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode po = loadPlaybackOrder();
        if (po == null) {
            if (playlist != null) po = playlist.shuffleMode;
            else if (audioService != null) po = audioService.getShuffleMode();
            else po = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return po;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
        // name.
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadPlaybackOrder() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode playbackOrder = null;
    	if (prefs != null) playbackOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	return playbackOrder;
    }
    
    /**
     * Reads listIndex from this activity's private preferences, written by saveListState; 0 when
     * absent.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Main gate for UI updates and the service receiver: true only when the service holds a
     * playlist that isSamePlaylist with the one shown here.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Settings.System.canWrite exists from API 23; below that no runtime grant is needed, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * True when there is no TelephonyManager or its phone type is anything other than 0.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the Environment.MEDIA_MOUNTED state; every other state counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Called by the base activity with theme colours; -1 as background keeps the current one, and
     * the icon colour, -1 included, goes to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Builds a track's context menu. Each entry uses its menu group as the action and the row
     * position as its item id, which onContextItemSelected reads back as the track index. The info
     * entry needs a readable item; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isNonGsmPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio543585_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543585");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543585_activity_title);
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
     * Runs the base ad loading and then loads a banner into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings result is handled: with the grant and a request still pending, the
     * ringtone flow resumes and may next ask for storage permission; without the grant the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class still sees every result, the write-settings one included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player bar. Play, pause and stop become service intents and do nothing while
     * unbound. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the list's current index and redraw, without playing. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent service;
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands over this playlist and resumes from its current index,
                        // 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        service.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", currentTrack);
                        service.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        startService(service);
                        getAnalyticsEvent();
                        getString(R.string.Audio543585_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio543585");
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    if (isServicePlayingPlaylist()) {
                        service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(service);
                        return;
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.next: {
                    if (isServicePlayingPlaylist()) {
                        service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(service);
                        return;
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.indicator_shuffle: {
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Item ids are track positions and group ids name the action, so each branch works on the
     * track at index. Groups 1 to 3 check write-settings access and then storage permission; 4
     * shares, 6 opens track details, 11 to 19 work on playback and the download cache. Id -1 and
     * unknown groups go to the base class; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent service;
        AudioItem audioItem;
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is sent to the settings screen first,
                    // and onActivityResult continues the flow.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Shares a plain-text description of the selected track through an ACTION_SEND
                    // intent; a missing playlist or item gives an error toast instead.
                    String describedTrack;
                    Intent sendIntent = null;
                    Playlist current = playlist;
                    AudioItem selected = null;
                    if (current != null) {
                        selected = current.getItem(index);
                    }
                    if (selected != null) {
                        describedTrack = describeTrack(selected);
                        if (describedTrack.length() == 0) {
                            describedTrack = getString(R.string.listening_to, LabelResolver.getLabel(this, lastTrackIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, describedTrack);
                    } else if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for pendingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play, for downloadable non-live items only. A PendingIntent wraps a
            // play intent with the index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist; it is handed to the cache service as
            // the autoplay intent. Each PendingIntent gets its own request code from IdGenerator
            // so they do not match and replace each other.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543585_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio543585_PlaylistManager.makeLoadIntent(this, "Audio543585_playlist.json");
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService
                                (this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                service = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext()
                                    , AudioCacheService.class);
                                service.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(service);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio543585_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543585");
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download without autoplay, by direct call when bound or by intent
            // otherwise.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getString(R.string.Audio543585_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543585");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isServicePlayList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isServicePlayList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isServicePlayList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isServicePlayList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            // Rewinds: the service's current track seeks to 0, and the cache item size for the
            // row's uri is set to 0 when the cache service is bound. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doRefresh;
                    boolean isServicePlayList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isServicePlayList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)  audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        doRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            doRefresh = true;
                        } else {
                            doRefresh = false;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, directly or through a DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            service = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
        return true;
    }

    /**
     * Sets up the screen. After inflating the controls stub and wiring listeners, it restores
     * dialog and refresh state from the saved bundle, reads AutoPlayTrack only on a fresh launch,
     * then obtains a playlist: if the manager is already loading or expanding it waits for the
     * broadcast, if the playlist is expandable it loads the saved file, and otherwise it builds
     * the list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543585_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the
            // stub's.
            musicControlsStub.setInflatedId(-1);
            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null) musicControlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imgBtn = findViewById(R.id.prev);
        if (imgBtn != null) imgBtn.setOnClickListener(this);
        imgBtn = findViewById(R.id.next);
        if (imgBtn != null) imgBtn.setOnClickListener(this);
        imgBtn = findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) imgBtn.setOnClickListener(this);
        imgBtn = findViewById(R.id.indicator_repeat);
        if (imgBtn != null) imgBtn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize declares that content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup running at save time means track details are being restored.
            if (pendingTrackInfoItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreation does not replay the autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // A load or expand already running will broadcast its result to this instance;
        // expandability is recomputed only on a fresh launch, and the busy indicator is shown only
        // while expanding.
        if (Audio543585_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio543585_track_types, R.array.Audio543585_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio543585_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio543585_track_types, R.array.Audio543585_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted whatever its age while track info is being restored
                loadPlaylist((showingTrackInfo || needTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Non-expandable lists are built here from the four resource arrays with the
                // stored modes and shown immediately.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio543585/playlist_98";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio543585_track_files, R.array.Audio543585_track_titles,
                        R.array.Audio543585_track_descriptions, R.array.Audio543585_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaybackOrder();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                setupPlaylistView();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds managed dialogs once per id; their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so a
                // later request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Keeps the share action on the bar, and keeps the refresh action only when needRefreshAction
     * is set; an indicator requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Cancels a running lookup, stops the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Menu actions; doSuper stays true for unhandled items, the two shuffle items, and repeat
     * items chosen without a playlist, all of which also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean doSuper = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doSuper = false;
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio543585_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543585");
                Analytics.trackEvent("Audio", "Refresh", (String) null);
                doSuper = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;
            // Share text comes from the service's now-playing text when it is prepared, plus the
            // uri for remote items; otherwise from the playlist's current item; and if still
            // empty, from LabelResolver with lastTrackIndex.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, LabelResolver.getLabel(this, lastTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                doSuper = false;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                doSuper = false;
                break;
            default:
                break;
        }
        if (doSuper) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        isRetaining = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown. The details dialog gets the title or a
     * no-title text, and every other block shows heading, divider and text when its field is
     * non-empty or hides all three; the saved scroll offset is applied after layout. The progress
     * dialog instead starts the lookup that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView itemTextView = trackInfoView.findViewById(R.id.title_text);
                if (itemTextView != null) {
                    itemTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View itemHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View itemLineView = trackInfoView.findViewById(R.id.artist_line);
                itemTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.VISIBLE);
                    if (itemLineView != null) itemLineView.setVisibility(View.VISIBLE);
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoArtist);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.GONE);
                    if (itemLineView != null) itemLineView.setVisibility(View.GONE);
                    if (itemTextView != null) itemTextView.setVisibility(View.GONE);
                }
                itemHeadingView = trackInfoView.findViewById(R.id.album_heading);
                itemLineView = trackInfoView.findViewById(R.id.album_line);
                itemTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.VISIBLE);
                    if (itemLineView != null) itemLineView.setVisibility(View.VISIBLE);
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoAlbum);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.GONE);
                    if (itemLineView != null) itemLineView.setVisibility(View.GONE);
                    if (itemTextView != null) itemTextView.setVisibility(View.GONE);
                }
                itemHeadingView = trackInfoView.findViewById(R.id.year_heading);
                itemLineView = trackInfoView.findViewById(R.id.year_line);
                itemTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.VISIBLE);
                    if (itemLineView != null) itemLineView.setVisibility(View.VISIBLE);
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoYear);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.GONE);
                    if (itemLineView != null) itemLineView.setVisibility(View.GONE);
                    if (itemTextView != null) itemTextView.setVisibility(View.GONE);
                }
                itemHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.VISIBLE);
                    if (itemLineView != null) itemLineView.setVisibility(View.VISIBLE);
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoShoutcast);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.GONE);
                    if (itemLineView != null) itemLineView.setVisibility(View.GONE);
                    if (itemTextView != null) itemTextView.setVisibility(View.GONE);
                }
                itemHeadingView = trackInfoView.findViewById(R.id.description_heading);
                itemLineView = trackInfoView.findViewById(R.id.description_line);
                itemTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.VISIBLE);
                    if (itemLineView != null) itemLineView.setVisibility(View.VISIBLE);
                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoDescription);
                        itemTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content,
                            // when the offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (itemHeadingView != null) itemHeadingView.setVisibility(View.GONE);
                    if (itemLineView != null) itemLineView.setVisibility(View.GONE);
                    if (itemTextView != null) itemTextView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            return;
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item type: live streams use StreamInfoTask2 unless the uri
            // equals lastBad7Html, assets are opened from the playlist folder and read by
            // AssetInfoTask, and everything else goes to StreamInfoTask with the uri.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio543585TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                MetadataCallback listener = new Audio543585TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder tracks and uri a.mp3 open tracks/a.mp3; a null or empty
                        // folder opens the uri as given.
                        if (assetFolder != null && !"".equals(assetFolder)) fileName = assetFolder + "/" + fileName;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened clears the lookup state and posts the
                        // error runnable, so the progress dialog is not left without a task.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio543585TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up: a toast is posted and the failure is counted.
            if (handler != null) {
                handler.post(new ToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu items matching the stored modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode playbackOrder;
        int repeatModeId;
        SubMenu subMenu = null;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Answers to requests from setRingtoneWithPermission arrive with the menu group as code; a
     * grant sets the media for the stored position, 3 mapping to the alarm type 4. The pending
     * request is cleared in every case, codes passed to the base class included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the stopped state, an expandable playlist is re-expanded or reloaded, up to
     * one day old (86,400,000 ms), according to the manager's last status; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus pm = Audio543585_PlaylistManager.getStatus(this);
            if (pm == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (pm == PlaylistStatus.SAVED) {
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
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is taken from the live view
     * and written only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service with a START intent unless a bind is done or pending, binds the
     * cache service, registers the three local receivers and refreshes the controls. onStop
     * reverses each step, so every start begins with fresh bindings.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            Intent service;
            bindRequested = true;
            service = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and clears cached views;
     * bindRequested is reset with serviceBound so onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio543585_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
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
        // Cleared so the next use finds them in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Owning activity whose playlist and service references the background step reads; it must
         * be set before execute.
         */
        Audio543585 activity;

        /**
         * Runs on a worker thread over every playlist item with a cache entry, stopping early when
         * cancelled. A cached flag is cleared when caching is off or the file is gone; a
         * DOWNLOADED entry without the flag gets it if its file exists and is reset to NONE
         * otherwise. With the service bound it also re-queues QUEUED entries when auto-download is
         * on, resets stale PLAYING or STREAMING marks, and marks the service's current track.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean doRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean iscacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean audioServicePlaylistIsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead, so no row is taken as the service's current item.
                    AudioItem servicePlaylistItem = audioServicePlaylistIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean playListItemEqualsServicePlaylistItem = item.isSameAs(servicePlaylistItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                // Example: cached flag set, cache enabled, file deleted from disk:
                                // the flag is cleared and doRefresh makes the list redraw.
                                CacheItem cacheEntry = activity.audioCacheService.getItem(itemUri);
                                if (cacheEntry.cached) {
                                    if (!(iscacheEnabled && isCachedFile(cacheEntry.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        doRefresh = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (iscacheEnabled && isCachedFile(cacheEntry.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheEntry.state;
                                // QUEUED entries are re-queued only with auto-download on, and
                                // only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!audioServicePlaylistIsPlaylist || !playListItemEqualsServicePlaylistItem)) {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            // The service's current track gets its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // player state leaves it unchanged.
                            if ((audioServicePlaylistIsPlaylist) &&
                                    (playListItemEqualsServicePlaylistItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    doRefresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem localAudioItem2 = activity.playlist.getItem(i);
                        if (localAudioItem2 != null) {
                            String itemUri = localAudioItem2.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(itemUri);
                                if (cacheEntry.cached) {
                                    if (iscacheEnabled && isCachedFile(cacheEntry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (iscacheEnabled && isCachedFile(cacheEntry.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return doRefresh;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Back on the main thread, the list is redrawn only when a change was made and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // Whether the cached copy of an item is still on disk
        private boolean isCachedFile(String path) {
            if ((activity.audioCacheService == null) ||
                    (path == null)) {
                return false;
            }
            if (path.length() <= 0) {
                return false;
            }
            // The stored file name is turned into a full path by the cache service before the
            // existence check.
            String itemPath = activity.audioCacheService.getItemPath(path);
            return new File(itemPath).exists();
        }

    }

    /**
     * Follows the service's local broadcasts, ignoring all of them unless the service plays this
     * screen's playlist. TRACK_CHANGED passes through every branch without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // text, and for a missing extra too.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets bar and time and shows pause at once, before the player
                    // reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track leaves a blank title, except that the no_track
                        // placeholder stays.
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track))) {
                                break;
                            }
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also sets the duration and
                        // starts the one-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position jumps reported by the service move bar and label at once; a missing
                    // extra means 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped and a
                // real title was shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the stored modes, reconcile with the service and rebind the
     * list; NOT_LOADED starts an expansion; ERROR stops the busy indicator when its status is
     * ERROR_EXPANDING. PLAYLIST_SAVED has no effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no playlist or the previous one; only then is the new list forced onto the
                // service below.
                boolean playlistIsService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Audio543585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded file may carry other modes; the stored preferences win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    mergeServicePlaylist(playlist);
                    setupPlaylistView();
                    applyShuffleIcon(getPlaybackOrder());
                    applyRepeatIcon(getRepeatMode());
                    // The merged list is written back at once.
                    savePlaylist();
                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and resumes blinking if the service is paused on this
                    // list.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources and saved by
                // the manager afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Audio543585_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    mergeServicePlaylist(playlist);
                    setupPlaylistView();
                    applyShuffleIcon(getPlaybackOrder());
                    applyRepeatIcon(getRepeatMode());
                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the busy indicator whether or not the manager had a playlist ready.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app984435.Audio543585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String pmStatus = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (pmStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(pmStatus);
                    switch (playlistStatus) {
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

}
