/*
 * Lists a fixed set of audio tracks from resource arrays and drives a control bar for play, pause,
 * skip, shuffle and repeat. onStart binds AudioService for playback and AudioCacheService for
 * downloads and registers three local broadcast receivers; onStop undoes all of it. When the
 * arrays need expanding, Audio543573_PlaylistManager loads, expands and saves the list as JSON,
 * passing it back through its static current-playlist slot and announcing it by broadcast. Row
 * context menus set ringtones after permission prompts, share, manage downloads and open a track
 * info dialog filled by background tasks.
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
 * Acts as the click listener for every control-bar button and as both PlaylistAdapter listeners;
 * refreshList passes this activity to the adapter for row clicks and for building each row's
 * context menu.
 */
public class Audio543573 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids for showDialog. The progress dialog is shown first, and its
     * onPrepareDialog starts the background fetch. showTrackInfo later removes it and shows the
     * info dialog, which onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Cancelled with interruption and cleared in onStop, so a running sync stops checking items
     * once the screen is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to LabelResolver.getLabel to build the fallback share text when no track description
     * can be produced; it starts at -1.
     */
    int lastIndex = -1;
    /**
     * Created once by showToast and then reused, so a new mode message replaces the text of the
     * visible toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Both colors are recomputed by applyTint. The play, pause, prev, next and time views always
     * use activeColor; the shuffle and repeat indicators use activeColor when their mode is on and
     * inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Background of the music_controls layout, set only when applyColors receives a color other
     * than -1.
     */
    private int layoutColor;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop resets both; onServiceDisconnected resets only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction trackInfoHolder;

    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onCreate loads from the saved file, whether onRestart reloads or re-expands, and whether
     * onStop saves; it survives recreation under the key PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Each flag gates both the context menu entry built in onCreateItemContextMenu and the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    // Stuff for handling saved instance state
    private Playlist playlist;
    /**
     * Autoplay requests wait here until both a playlist and a bound service exist.
     * pendingAutoPlayTrack comes from the AutoPlayTrack launch extra, with -1 meaning none;
     * whichever of refreshList or onServiceConnected runs with both available consumes the request
     * and resets it.
     */
    private boolean pendingAutoPlay;
    private int pendingAutoPlayTrack = -1;
    /**
     * Set to true while a non-configuration instance is being retained, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshItem is found. It is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private MenuItem refreshItem;

    // Track info dialog state
    private View infoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it from the
     * live view, showTrackInfo resets it to 0 for a new track, and onPrepareDialog reapplies it
     * after layout.
     */
    int infoScrollY;
    /**
     * Text shown in the info dialog. An empty or null field hides that section together with its
     * heading and divider line, and every field is saved in and restored from the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the dialog only while it is set, and onCreate uses it to keep the saved playlist from
     * expiring.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was in
     * progress when the activity was destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled by cancelling the progress dialog and in onDestroy,
     * and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask task;
    /**
     * Uri of a live stream whose info page failed, compared by isNewHtml so that stream is not
     * fetched again. It is volatile so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    // Decides whether adverts are shown
    private static AdGate adHelper = new AdGate();
    private static boolean initialized = true;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view. Because blinkVisible starts false, the first
            // tick hides the time and the next shows it again; stopBlink restores VISIBLE so a
            // stop never leaves the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // Current time ticker
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Posted on the seek bar, so it runs on the UI thread. It reschedules itself every 1000 ms
     * only while the service reports playing, so it ends by itself on pause or stop and is
     * restarted by updatePlaybackUi.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // The service reports -1 when it has no position, and the time label then falls back
            // to 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    /**
     * These views are found lazily by the setters below. titleView and seekBar are set to null in
     * onStop, and titleView also in playItem, so they are looked up again.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private String statusText;

    // Stuff for remembering a pending ringtone request while permissions are requested
    private int pendingTrackIndex = -1;
    private int pendingType = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five playback actions, and unregistered and dropped in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing anything from this playlist, ignore the action
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its title, show the pause button and reset the
                    // seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already holds the no_track text, so that
                    // placeholder stays on screen after a stop.
                    case Stopped:
                        resetProgress();
                        setPlayButtonState(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads duration and position from the service and restarts
                    // the once-per-second ticker.
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonState(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayButtonState(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, because each row can show whether it
                // is the track being played.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track label. When the service is stopped,
                // any other text is replaced by an empty title unless the no_track label is
                // already shown.
                String title = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // When stopped, clear the label instead of showing the text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP, don't care about this
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Applies results from Audio543573_PlaylistManager. The new list is taken from its static
     * getCurrentPlaylist, because the broadcast itself carries no playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is true when the service holds no
                // playlist or the same playlist as this screen, and false when the service is
                // unbound or holds another list, so a foreign playback is not taken over.
                boolean playingThis = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThis = false;
                }
                // Remember shuffle/repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio543573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set shuffle/repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list to the service while keeping its current
                    // track; the playingThis branch then sets it again and resets startIndex.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the list back through the manager, which gets it via the static
                    // current-playlist slot that savePlaylist sets.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused track is signalled by a blinking time, which has to be restarted
                    // after the UI refresh.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the list is rebuilt from the resource
                // arrays, which also shows refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            }
            else if ("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // replace the playlist, conform audio service
                boolean playingThis = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThis = false;
                }
                // Remember shuffle/repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio543573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set shuffle/repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. Its value must be a PlaylistStatus
                // constant name, and only ERROR_EXPANDING stops the progress indicator.
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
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
     * Lower-cases Audio and appends _event, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an expander without tracks and publishes it as the manager's current playlist; the
     * manager service then fills it from the resource arrays named in the extras. It uses the same
     * key as the playlist built in onCreate, carries the current shuffle and repeat modes, and
     * starts the refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543573_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543573/playlist_86";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Published before startService, since the intent carries only resource ids and a
        // filename.
        Audio543573_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543573_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543573_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543573_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543573_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543573_playlist.json");
        // The expanded list is written to the same JSON file that loadPlaylist later reads.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    @Override
    protected final void applyColors(int bgColor, int textColor) {
        if (bgColor != -1) {
            layoutColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static AdGate with the argument none.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final void loadAds() {
        // After the base ads, loads a banner into contentAdLayout.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543573_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playItem(index);
        getEventName();
        getString(R.string.Audio543573_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543573");
    }

    /**
     * Moves the playlist cursor to index first, so the row is selected even if playback cannot
     * start yet. With no adapter item or no service it stops there. Otherwise it gives the service
     * this playlist with autoplay off and sends the play action with TRACK_INDEX; since a null
     * service already returned, the bind branch runs only when the service reference remains but
     * serviceBound was cleared by a disconnect.
     */
    private void playItem(int index) {
        // Set position and cursor
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Start service playing this track
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Title is unknown
        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when both exist and the service's playlist counts as the same playlist as this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view cannot be found, because the receivers compare
     * against it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Also fetches the seek bar if it has not been found yet, then sets it and the time label to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setPlayButtonState(boolean playing) {
        // Exactly one of play and pause is visible. Pause is shown only when the caller says
        // playing and the service plays this playlist; for example, playing=true while another
        // playlist plays still shows play.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony when a ringtone is requested. Each failure shows a toast and returns. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type. getTypeLabel throws for any type other than alarm, ringtone or notification.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // If this returns null, something is wrong. Just assume we have telephony
        // PHONE_TYPE_NONE is reported by wifi-only devices
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // Only the fully mounted state counts; a read-only mount or a missing card returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getTypeLabel(int type) {
        // Any other type throws IllegalArgumentException, so callers must pass one of the three
        // RingtoneManager constants.
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the new playlist, then
     * restores the saved scroll position. Autoplay waits until the service is bound. An explicit
     * track takes precedence over pendingAutoPlay, and either one plays only when the service is
     * stopped, or paused on another playlist. For example, AutoPlayTrack 2 with the service paused
     * on this same playlist plays nothing, and the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543573);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null) {
            return;
        }

        // Wait until the service is bound to do the position & playing
        if (audioService == null) {
            return;
        }
        if (pendingAutoPlayTrack >= 0) {
            boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playItem(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        }
        else {
            if (!pendingAutoPlay) {
                return;
            }
            boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playItem(0);
            }
        }
        pendingAutoPlay = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543573_activity_title);

        // Setup playback button bar
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the controls if they couldn't be inflated
                stub.setVisibility(View.GONE);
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the visible list
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only the row contents change, which
        // happens on every notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingInfo = false;
        // Restores the track info state, the status text, and the refresh and progress flags. A
        // non-null GettingTrackInfo item marks a fetch interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String text = savedInstanceState.getString("StatusText");
            if (text != null) {
                setTrackTitle(text);
            }
            // Get the progress state
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Is the playlist loadable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so recreating the activity after rotation
        // does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack from the launch intent can start playback automatically
        // from here.
        pendingAutoPlay = false;

        // Now load playlist
        if (!Audio543573_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543573_track_types, R.array.Audio543573_track_files);
            if (playlistExpandable) {
                // Load from the file and turn on the refresh button
                refreshNeeded = true;
                // Passed as the maximum age of the saved file; an older file is reported as not
                // loaded, which leads to expandPlaylist.
                long errorIfOlder = 24 * 60 * 60 * 1000; // 24 hours in ms
                if (showingTrackInfo || pendingInfo) {
                    // Don't let the saved playlist expire while track info is shown or being fetched
                    errorIfOlder = 0;
                }
                loadPlaylist(errorIfOlder);
            } else {
                // Arrays that need no expansion are turned into the playlist directly from the
                // four resource arrays, so the list appears without waiting for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543573/playlist_86";
                expander = expander.addTracks(this, R.array.Audio543573_track_files, R.array.Audio543573_track_titles, R.array.Audio543573_track_descriptions, R.array.Audio543573_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Remember shuffle/repeat mode
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Refresh the list immediately
                refreshList();
            }
        } else {
            // A saved bundle has already restored both flags, so they are recomputed only on first
            // creation. Progress is shown when the manager is specifically expanding.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio543573_track_types,
                        R.array.Audio543573_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio543573_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTint to take its colors from the toolbar theme.
        applyTint(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingTrackIndex != -1 && pendingType != -1) {
                    // re-request permissions to set ringtone/notification sound/alarm sound
                    requestStoragePermission(pendingTrackIndex, pendingType);
                }
            }
            else {
                pendingTrackIndex = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers if they aren't registered yet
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Fetches the seek bar again on every call. When the service plays this playlist, the bar is
     * enabled and, if the track is prepared, gets the duration as max, the position and the total
     * time, and the ticker starts while playing. A title is taken from the service only if none or
     * the no_track placeholder is shown. Otherwise every control is reset to its idle state.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: they seek the service
                // when it plays this playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * From API 23 writing system settings such as ringtones needs a separate user grant checked
     * through Settings.System.canWrite; below that it is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Start service playing this track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio543573_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543573");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each mode change is stored in preferences and shown in a toast by setRepeatMode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    // off -> single
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // one -> all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // all -> off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position and player state are saved here, before the activity can be stopped
        // or killed.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543573_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543573_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Quit cache sync task if it is active
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        pendingItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the service already holds a non-empty playlist that is the same as this one, this
     * screen adopts the service's instance so both work on one cursor and order. A different
     * non-empty playlist is left alone, and an empty or missing one is replaced by this screen's.
     * Autoplay is disabled in both handover paths, then any pending autoplay runs, an explicit
     * track first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef, whose get() can return null,
            // which is why audioService is checked before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Correct the playlist if needed
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        // Do *not* start playing
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Do *not* start playing
                    audioService.setAutoPlay(false);
                }
                // If autoplay is needed, do it now
                if (pendingAutoPlayTrack >= 0) {
                    playItem(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playItem(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared audio cache file first, then merges this activity's own cache
            // file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543573_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Track info waiting on the cache service cannot complete after a disconnect, so the
            // holder is dropped.
            trackInfoHolder = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The preference wins. readShuffleMode returns SEQUENTIAL when nothing was stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null. For example,
     * with no saved choice the result is SEQUENTIAL even if the playlist was shuffled.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null){
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffles this screen's playlist when switching to shuffle, then sets the mode on the
     * service's playlist and shuffles it only when hasSameOrder says it differs from this screen's
     * list, which covers the case where both are the same object. The mode is committed
     * synchronously under PLAYLIST_MODE, and the toast appears only for a non-empty message; menu
     * paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Store in preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat needs no reordering: the mode goes to the service and to this playlist, the icon
     * updates, and the mode is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Store in preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads both modes through their getters, so icons follow the stored preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Named preferences file holding the shuffle and repeat choices. The list position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes this playlist in the manager's static slot before sending the SAVE action, since
     * the intent itself carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.SAVE", null, this, Audio543573_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543573_playlist.json");
        Audio543573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
     * older than allowedAgeInMs; the latter starts an expansion.
     */
    private void loadPlaylist(long allowedAgeInMs) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543573.PlaylistManager.action.LOAD", null, this, Audio543573_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543573_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeInMs);
        startService(intent);
    }

    // Makes the service use the given playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isIdentical(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // persists as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Scrolls to the saved first visible row, or row 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and 0 is
            // stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state and current track are saved alongside the
                        // scroll position.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Enum.valueOf throws if the stored string is not a RepeatMode constant name; null comes back
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * With the refresh item present, expanding its action view shows progress right away. Before
     * the menu exists the request is kept in progressActive, and onCreateOptionsMenu starts it
     * later.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            // Start it once the refresh action exists
            progressActive = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start request is cancelled too.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Nothing happens until the time view has been found; afterwards the blink stops and the time
     * is left visible rather than frozen in its hidden phase.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543573_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543573");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            // Prefers the service's prepared track: its now-playing text, followed by the uri for
            // a remote item, even when the service is playing another playlist. Otherwise the item
            // at this playlist's cursor is described. If the text is still empty, a label for
            // lastIndex is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, lastIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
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
     * A title gets the non-empty album, artist and year appended in parentheses and, for a remote
     * item, the uri; for example title Song with album A and artist B gives Song (A, B). Without a
     * title only the uri is used, with no details. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        // Set up the fallback
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() == 0) {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the track index, as set by
        // onCreateItemContextMenu. Groups 11 to 19 are handled here even though onCreateItemContextMenu adds only
        // 1, 2, 3, 4 and 6.
        switch (item.getGroupId()) {
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            case 4: // share track
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    AudioItem item2 = null;
                    String text = "";
                    if (playlist != null) {
                        item2 = playlist.getItem(id);
                        if (item2 != null) {
                            text = describeItem(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, LabelResolver.getLabel(this, lastIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6: // track info
                // Only records the item and shows the progress dialog; the fetch itself is started
                // by onPrepareDialog.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents with equal intents and the same request code are reused
                        // and would keep older extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543573_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads the saved playlist goes along with
                        // the play request.
                        Intent loadIntent = Audio543573_PlaylistManager.createLoadIntent(this, "Audio543573_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent successIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (successIntent != null) {
                            if (cacheService != null) {
                                // Force download
                                cacheService.download(item2.uri, false, true, successIntent);
                            }
                            else {
                                // Autoplay
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", successIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio543573_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543573");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Queued only
                            cacheService.enqueueDownload(item2.uri);
                        }
                        else {
                            // Queued only
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14: // play stream
            case 15: // play file
                playItem(id);
                getEventName();
                getString(R.string.Audio543573_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543573");
                break;
            case 16: // pause (if this track is playing)
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so a menu on another row cannot pause the running track.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop (if this track is playing)
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // rewind to the start
                // The current track of the playing playlist is also sought to 0. With the cache
                // service bound, the item's stored size is reset to 0 in either case, and rows are
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(id), 0);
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
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingTrackIndex = ringtoneType;
        pendingType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingTrackIndex = -1;
                                        pendingType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543573.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTrackIndex);
                                        break;
                                    default:
                                        pendingTrackIndex = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingTrackIndex = -1;
                                pendingType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingTrackIndex = -1;
        pendingType = -1;
    }

    /**
     * Keeps the request in the same fields as requestStoragePermission. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * cancel, back or any other button drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingTrackIndex = ringtoneType;
        pendingType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingTrackIndex = -1;
                                pendingType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingTrackIndex = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingType = -1;
                    }
                }
        );
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null or empty path is false; otherwise the path is resolved by the bound cache service and
     * checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null uri, and false for the uri that last failed, so that stream is not fetched
     * again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Non-empty metadata, compared by identity with TrackMetadata2.empty(), gives a title of the
     * item title, two line separators and the current song title, plus lines for online status,
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared so values
     * from an earlier track are not shown.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata2 metadata) {
        String info;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears task and pendingItem at once, so a later save does not record a finished fetch. The
     * dialog work is posted to the handler, created with the activity on its thread, which makes
     * this safe to call from a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        task = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel any task that has already started
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (task != null) {
                            task.cancel(true);
                            task = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            }
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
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
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || infoView == null) {
                    return;
                }
                int visibility;
                TextView textView = infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView infoTextView = infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setVisibility(visibility);
                    }
                }
                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                infoTextView = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setVisibility(visibility);
                    }
                }
                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                infoTextView = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setVisibility(visibility);
                    }
                }
                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                infoTextView = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setVisibility(visibility);
                    }
                }
                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                infoTextView = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(visibility);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (infoTextView != null) {
                        infoTextView.setVisibility(visibility);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem item = pendingItem;
                // Without an item there is nothing to fetch; a toast fallback is posted and the
                // error is logged to analytics.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new AudioToastFallback(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                if (item.type.isLiveStream()) {
                    // Don't retry a stream whose info page failed last time
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        AudioTrackListener listener = new AudioTrackListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        task = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                    break;
                }
                pendingItem = item;
                AudioMetadataListener listener = new AudioMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    task = assetTask;
                    try {
                        String uri = item.uri;
                        // Load from a folder, if needed
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened from the playlist's folder when one is set; for
                        // example folder music and uri a.mp3 give music/a.mp3.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        task = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioErrorFallback(this, item));
                        }
                    }
                    break;
                }
                StreamInfoTask infoTask = new StreamInfoTask(listener);
                task = infoTask;
                infoTask.execute(item.uri);
                break;
            default:
                break;
        }
    }

    /**
     * Empty or null messages are ignored.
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable, the other modes use the plain repeat
        // drawable. Both repeat modes end up tinted with activeColor and OFF with inactiveColor,
        // since the final color filter replaces any earlier one.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch(repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Only sequential mode resets the drawable; shuffle keeps the current drawable and is
        // tinted with activeColor.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch(shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With -1, the text color of the toolbar theme becomes activeColor when that theme resolves;
     * otherwise the previous activeColor stays. inactiveColor is derived from the theme's
     * secondary color and equals activeColor when no toolbar theme exists, so both indicator
     * states then look alike.
     */
    private void applyTint(int color) {
        int toolbarThemeResId;
        if (color == -1) {
            // Get color from the app toolbar theme
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Update all our elements with the color
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    // Brings the cache state of the playlist's items in line with files on disk and playback
    final class CacheSyncTask extends AsyncTask {
        Audio543573 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is compared against when the service plays another
                    // playlist; isCurrent is only acted on together with playingThis anyway.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file flags can be checked; play states are left
                    // alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
