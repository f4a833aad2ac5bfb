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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio543559 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;
    /**
     * Background color last applied to the music controls bar by applyColors; a call with -1
     * leaves it as it was.
     */
    private int musicControlsColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state as "StatusText", and refreshControls and the Stopped branch of the service
     * receiver compare it with the no_track string to decide whether to overwrite it.
     */
    private String trackStatusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between cacheConnection's connect and disconnect callbacks; onStart binds the cache
     * service only when this is false and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Passed to LabelResolver.getLabel to build the fallback share text when a track gives no
     * description.
     */
    int lastClickedIndex = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) of an action waiting on a
     * permission; -1 means nothing is pending. Kept with pendingPermissionItem across the
     * permission dialog and the system settings screen, and cleared by every way out of that flow.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist index for the pending permission action; onRequestPermissionsResult uses it as the
     * track index, so it must stay set until the result arrives.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist comes through the playlist manager instead of being built directly.
     * It decides whether onCreate loads, onStop saves and onRestart reloads or re-expands, and it
     * is carried across recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean resumedFromRetain;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Starting tint for active controls; applyThemeColors replaces both colors during onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True once playerConnection has connected; onStop clears it together with serviceBinding
     * after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the player service is requested and cleared only in onStop, so onStart
     * and playTrack do not request a second bind while one is already in flight or established.
     */
    private boolean serviceBinding = false;
    private AudioService playerService;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareItemAllowed = true;
    private MenuItem refreshMenuItem;
    /**
     * Records that startProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * replays the call once the item is found. Saved in instance state so a rotation during
     * expansion keeps the indicator.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled on each blink tick so the current time text alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareMenuEnabled = true;
    /**
     * Gate whose isAllowed answer decides shouldShowAds; static, so every instance of this screen
     * shares it.
     */
    private static MivorioActivity.AdGate permissionChecker = new MivorioActivity.AdGate();
    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while track info dialog 2 is open; cleared by its OK button and cancel listener.
     * Restored from instance state, and while set onCreate loads the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, read from the live dialog in onSaveInstanceState
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold the content of track info dialog 2; showTrackInfo fills them and
     * onPrepareDialog hides each section whose field is null or empty. All are saved in instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running while progress dialog 3 is shown; null when no lookup is
     * pending. Saved as "GettingTrackInfo", and a non-null value on recreation also makes onCreate
     * load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared in isNewBadHtml; a live stream with this URI skips the status lookup and
     * shows empty metadata. Saved in instance state as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Asks for track 0 to start once playlist and service are both present; onCreate resets it to
     * false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on connect and again on every rebind after onStop. Controls are refreshed first so
        // the seek bar and buttons match the service, then the two playlists are reconciled and
        // any pending auto play is started.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws; serviceRef can yield null,
            // which the checks below allow for.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // A service paused on this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A service with no tracks is given this screen's playlist without auto play, so
                // the play button and seek bar act on it at once.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A launch-intent track takes precedence over the generic auto play; both flags
                // are cleared so only one track starts and only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators come from preferences first, so they show the stored modes even when the
            // service holds a different playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Each connect selects the shared cache file and then calls loadAndMerge with this
        // screen's own cache file name.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder cast as for the player; a non-ServiceBinder binder throws here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Runs on each BlinkTimer tick while playback is paused; stopBlinking stops it and makes the
     * time visible again so it is never left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once per second. It posts itself again only while the
     * service reports playing, so after a pause or stop the chain ends after one last update. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (playerService != null && progressBar != null) {
                int position = playerService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Shows the busy indicator by expanding the refresh item's action view. Before the options
     * menu exists the request is remembered in startProgressPending instead.
     */
    private void startProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Collapses the busy indicator and drops any request that had not yet been shown.
     */
    private void stopProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each time because
     * onStop clears the cached reference. With the service holding this playlist, the bar gets the
     * duration, position, title and seek listener; otherwise every control returns to its idle
     * state.
     */
    private void refreshControls() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar == null)
            return;
        if (playerService != null && isPlayingThisPlaylist()) {
            progressBar.setEnabled(true);
            // Before the service is prepared there is no duration, so only the progress is reset
            // and the max stays as it was.
            if (playerService.isPrepared()) {
                progressBar.setMax(playerService.getDuration());
                // The title is replaced only when no view is cached, no text was set, or the text
                // is the no_track placeholder, so an error or other message already shown is kept.
                if (trackTitleView == null || trackStatusText == null || trackStatusText.equals(getString(R.string.no_track)))
                    setTrackTitle(playerService.getNowPlayingText());
                int position = playerService.getPosition();
                String currentText;
                if (position != -1) {
                    progressBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    progressBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);
                // A duration of -1 means unknown and is shown as "0:00"; otherwise, for example,
                // 125000 ms is formatted by TimeFormatter.
                int duration = playerService.getDuration();
                String totalText;
                if (duration != -1)
                    totalText = TimeFormatter.format(duration);
                else
                    totalText = "0:00";
                setTotalTimeText(totalText);
                // Starts the once-per-second updater only while playing; a paused track keeps the
                // static position set above.
                if (playerService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            } else {
                progressBar.setProgress(0);
            }
            // A user drag seeks the service only while it still holds this playlist, but the
            // current time text follows the thumb either way; programmatic progress changes are
            // ignored by the fromUser check.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        if (isPlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }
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
            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The playlist travels through a static hand-off because the intent carries only the
        // action and the target file name.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.action.SAVE", null, this, Audio543559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543559_playlist.json");
        Audio543559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title,
     * present artist, album and year are appended in that order in parentheses, for example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item adds a space
     * and its URI. Without a title the URI alone is used, and a null item gives an empty
     * description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String withDetails;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Each detail is added only when non-empty, so no stray commas appear; with only a
                // year the result is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum)
                            withDetails = withDetails + ", " + album;
                        if (hasYear)
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear)
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                    } else if (hasYear)
                        withDetails = (new StringBuilder()).append(withDetails).append(year).toString();
                    title = withDetails + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                description = title;
            } else {
                // With no usable title and no URI the description stays empty, but listening_to is
                // still formatted with it.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * maxAgeMillisecs is passed as the maximum age in milliseconds for the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, which adopts the
        // playlist, or PLAYLIST_NOT_LOADED, which falls back to expanding it.
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.action.LOAD", null, this, Audio543559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543559_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. Without metadata only the item
     * title is used and the stream section is emptied. With metadata a non-empty song title is
     * added below the item title after a blank line, and the stream section lists offline (status
     * 0) or online, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared here, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Compared by identity with the shared empty instance, which is what the live-stream path
        // passes when it skips the lookup.
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = (new StringBuilder()).append(getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{
                    Integer.valueOf(metadata.peakListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{
                    Integer.valueOf(metadata.maxListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{
                    Integer.valueOf(metadata.bitrate)
            })).toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup callbacks once a result is ready. The task and pending item are cleared
     * at once so a later onSaveInstanceState does not restore a finished lookup, and the dialog
     * work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfoDialog(final AudioItem audioitem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next lookup gets
                    // a freshly created one.
                    removeDialog(3);
                    Audio543559.this.showTrackInfo(audioitem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening dialog 2 triggers onPrepareDialog, which copies the fields set just
                    // above into its views.
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(audioitem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints the current
     * drawable in the active color; any other mode falls back to the inactive look and returns
     * early because its tint is applied inside the case.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null)
            return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, updates the indicator,
     * persists it, and shows message as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reordered whenever SHUFFLE is chosen. The service playlist is
        // reshuffled only when its order differs from the local one, so a shared instance already
        // reordered above is not shuffled a second time.
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        servicePlaylist = null;
        if (playerService != null)
            servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so getShuffleMode reads the new value straight after
            // this call.
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active; an unknown mode gets the inactive look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
            return;
        switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service takes the mode through its own setter while the local playlist field is set
        // directly, so both agree before the indicator and preference are updated.
        if (playerService != null)
            playerService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", which readRepeatPref parses with valueOf; only enum
                // names are written here.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, so callers branch on which:
     * DialogInterface.BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2. Back or an outside touch
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible (View.GONE is 8). Pause shows only when playing
     * is set and the service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // A playing service on another playlist still shows play here, so this screen never offers
        // to pause someone else's track.
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, including every non-null URI while
     * lastBadHtml is null; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path and the file's presence on disk decides.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a playlist that is not the same as the loaded one, the service is left untouched. Otherwise
     * its current track is carried over, looked up in the loaded list by item and then by URI when
     * the old index no longer matches the playing item. For example, old current index -1 with the
     * service playing URI "x", found at loaded index 2, makes 2 current. The service's player
     * state is copied before the swap.
     */
    private void mergeServiceState(Playlist loadedPlaylist) {
        if (playerService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = playerService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Callers assign the loaded list to playlist before calling, so an identical old
                // list skips the index lookup and only the state and the swap below happen.
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    int currTrack = oldPlaylist.getCurrentIndex();
                    if (currTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currTrack), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currTrack = loadedPlaylist.indexOf(currentItem);
                            if (currTrack == -1)
                                currTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currTrack))
                        loadedPlaylist.setCurrentIndex(currTrack);
                }
                loadedPlaylist.playerState = playerService.getState();
            }
            // A service with no playlist at all also reaches here and simply receives the loaded
            // one.
            playerService.setPlaylist(loadedPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text of the visible toast
     * rather than queuing several.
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
     * group is the context menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
     * track index. Both are kept in the pending fields while the permission request is in flight.
     */
    private void ensureStoragePermission(int group, int trackIndex) {
        // Stored before any branch so the dialog callbacks and onRequestPermissionsResult can find
        // the action; every exit below either clears them or leaves them for the permission
        // result.
        pendingPermissionGroup = group;
        pendingPermissionItem = trackIndex;
        // A result other than PERMISSION_GRANTED means write access to storage is missing and
        // has to be requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says the user denied before;
            // its OK button makes the same request as the direct path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                return;

                            case -1:
                                // The group doubles as the permission request code, which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio543559.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionGroup);
                                return;

                            case -2:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingPermissionGroup);
        } else {
            // With permission already held the action runs immediately; any group other than 1 to
            // 3 does nothing but still clears the pending state.
            switch (group) {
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
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void ensureSettingsPermission(int group, int trackIndex) {
        // Kept so onActivityResult can continue into the storage permission step after the user
        // returns from system settings.
        pendingPermissionGroup = group;
        pendingPermissionItem = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        return;

                    case -1:
                        // Opens the system screen for this package's write-settings access;
                        // request code 50 is the one onActivityResult checks on return.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, 50);
                        return;

                    case -2:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The view is cached after the first successful lookup; onStop does not clear this one.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * foregroundColor is -1 to take the foreground color from the toolbar theme; any other value is
     * used as is.
     * When the theme attribute is missing, the active color keeps its previous value.
     */
    private void applyThemeColors(int foregroundColor) {
        // Active and inactive start equal so the inactive color has a value even without a toolbar
        // theme; with one it becomes the theme's secondary color derived from the active color.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        // Transport buttons and time texts take the active color, shuffle and repeat the inactive
        // one; the two indicator methods later retint those two by mode.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(activeColor);
        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null)
            currentTimeLabel.setTextColor(activeColor);
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null)
            totalTimeLabel.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for track index. The checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, and, for ringtones (type 1), a device with
     * phone service. Each failure shows a long toast instead.
     */
    private void setAsSound(int index, int soundType) {
        CharSequence message;
        // Storage is checked first because the service writes the sound file to external storage.
        // soundTypeName throws for any type other than ringtone, notification or alarm, which are
        // the only types passed in here.
        if (!isStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    soundTypeName(soundType)
            });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null) {
                // A live stream has no fixed file, so it is rejected before the service is
                // started.
                if (item.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, new Object[]{
                            soundTypeName(soundType)
                    });
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the sound type; its
                    // outcome is broadcast as RINGTONE_SET or ERROR, which onStart registers for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cached after the first lookup; blinkTask and stopBlinking use the same field, so they act
     * only once a time has been shown.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Selects track index and asks the service to play it. The service is given this playlist
     * first, so the index refers to the intended list.
     */
    private void playTrack(int index) {
        // The item is taken from the adapter, so without an adapter or for an index it cannot
        // serve nothing is played, although the local current index has already been moved.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(index);
        else
            item = null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            // Play requests go through startService with the service's own play action, so the
            // bound instance receives TRACK_INDEX.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next refreshControls look it up again and
            // take the service's now-playing text.
            trackTitleView = null;
            // serviceBinding marks the bind as in flight
            // so onStart does not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: no connect callback will come, so the controls are refreshed
                // here.
                refreshControls();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so it survives in instance state
        // and later checks.
        trackStatusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private String soundTypeName(int soundType) {
        // Maps the RingtoneManager type to its display name for the error toasts; any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(soundType).toString());
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return (new StringBuilder()).append("Audio").append("_event").toString().toLowerCase();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A skeleton
     * playlist holding only the key, modes and owner class is handed over statically, the intent
     * names the four resource arrays and the file, and SAVE_AFTER_EXPANDING stores the result. The
     * busy indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543559_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543559/playlist_72";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio543559_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543559_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543559_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543559_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543559_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543559_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * data, then restores the saved scroll position. Pending auto play runs only when the service
     * is stopped, or paused on a different playlist, so active playback of this list is never
     * restarted. For example, a service paused on this same playlist drops the request. Both
     * pending flags are cleared in every case where a service and playlist exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543559));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        // Without a playlist or service the pending auto play stays set for onServiceConnected to
        // consume.
        if (playlist == null || playerService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
                playTrack(0);
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. This file holds PLAYLIST_MODE and REPEAT_MODE, separate
        // from the activity's own preferences used for scroll state.
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatPref falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks below are reached only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat: preference, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void restoreScroll() {
        // Uses the activity's own preferences file, not getPrefs, keyed by "listIndex"; 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScroll() {
        if (layoutManager == null)
            return;
        // -1 comes back when no row is fully visible, such as an empty list, and is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs == null)
            return;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
            // Player state name and current index are stored with the scroll position; playerState
            // must be non-null here since name() is called on it.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        // Means the service holds the same playlist, whether it is playing, paused or stopped;
        // false when either side is missing.
        if (playerService != null && playlist != null)
            return playlist.isSamePlaylist(playerService.getPlaylist());
        else
            return false;
    }

    private boolean canWriteSettings() {
        // Write-settings access became a runtime grant at API 23; older releases grant it with the
        // manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isPhone() {
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A device with no telephony service object counts
        // as a phone, so the ringtone option stays available there.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * backgroundColor is the controls background color and foregroundColor the foreground color;
     * -1 leaves the background unchanged and derives the foreground from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            // The background is remembered in musicControlsColor and painted onto the controls bar
            // if it exists; the foreground is always re-derived.
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position and its group is the action, which is how
        // onContextItemSelected recovers both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs a real item, so it is offered only when one exists; the other
                // actions are still listed with a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on phones, matching the check setAsSound makes before
            // starting the service.
            if (ringtoneAllowed && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareItemAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored so adapter callbacks for removed rows do nothing.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio543559_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543559");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543559_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The "none" key is passed to the shared gate.
        return permissionChecker.isAllowed(this, "none");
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; when access is now
        // granted and an action is still pending, it continues into the storage permission step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks for the playlist's current index,
            // so tapping play on a different screen's playback switches the service to this list.
            // PLAYER_TYPE is sent as 0 whatever playerType holds.
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio543559_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543559");
            }
        } else if (id == R.id.pause) {
            if (playerService != null)
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        } else if (id == R.id.stop) {
            if (playerService != null)
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        } else if (id == R.id.prev) {
            // With the service on this playlist the service moves to the previous track; otherwise
            // only the local selection moves and rows are redrawn without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and the toast text confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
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
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks an item
        // that is not one of these and goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        // Track info: the item is kept in pendingTrackItem and progress dialog 3 is opened, whose
        // onPrepareDialog starts the lookup.
        if (group == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            case 1:
                if (ringtoneAllowed) {
                    // Without write-settings access the settings step runs first and resumes into
                    // the storage step from onActivityResult.
                    if (canWriteSettings())
                        ensureStoragePermission(1, index);
                    else
                        ensureSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, index);
                    else
                        ensureSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, index);
                    else
                        ensureSettingsPermission(3, index);
                }
                break;

            case 4:
                if (shareItemAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // describeTrack always wraps its text in listening_to, so the
                            // LabelResolver fallback is used only if that string formats to empty.
                            String text = describeTrack(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, new Object[]{
                                        LabelResolver.getLabel(this, lastClickedIndex)
                                });
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            default:
                boolean played = false;
                switch (group) {
                    case 11:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            // Only downloadable, non-live tracks are fetched; for others nothing
                            // happens and no play event is logged.
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps each PendingIntent
                                // distinct, because PendingIntents whose intents and request codes
                                // match are treated as the same one.
                                int requestCode = IdGenerator.next();
                                String title = track.title;
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543559_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                                Intent loadIntent = Audio543559_PlaylistManager.createLoadIntent(this, "Audio543559_playlist.json");
                                // The play intent also carries a PendingIntent that loads this
                                // screen's saved playlist file, along with the playlist id and
                                // manager prefix, so it can be acted on after the download without
                                // this screen.
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service downloads directly with the play
                                    // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY
                                    // true and the same PendingIntent starts the cache service.
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    played = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Same filter as the case above, but the download is only queued,
                                // with AUTOPLAY false when the cache service is started by intent.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.enqueueDownload(track.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancelling needs the bound cache service; without one nothing happens.
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null)
                                cacheService.cancelDownload(track.uri);
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(index);
                        played = true;
                        break;

                    case 16:
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is its current track, so another row's menu cannot pause what is
                        // playing.
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case 17:
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    // Resets the row: the current track of this playlist on the service is seeked
                    // to 0, and the cached item's size is set to 0 whenever the cache service is
                    // bound. Rows are redrawn only if one of these happened.
                    case 18:
                        if (playerService != null && playlist != null) {
                            boolean reset = false;
                            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                playerService.startIndex = 0;
                                playerService.setAutoPlay(false);
                                playerService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setItemSize(playlist.getItemUri(index), 0);
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Deletes the cached copy directly through the bound service, or through a
                    // DELETE intent when not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteItem(track.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
                // Download-and-play and the two play cases log the same event as a tap on a row.
                if (played) {
                    getEventName();
                    getString(R.string.Audio543559_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543559");
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543559_activity_title);
        // The controls stub must be inflated before the buttons below are looked up, since they
        // live in the inflated layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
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
        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView is required by the layout; the code below and refreshAdapter use it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restoring dialog and title state before the playlist is requested lets the zero maximum
        // age below apply when a track info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackStatusText = savedInstanceState.getString("StatusText");
            if (trackStatusText != null)
                setTrackTitle(trackStatusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // The auto play extra is read only on a fresh start, so recreating the screen does not
        // restart the track.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is started; a fresh
        // start only recomputes whether the list is expandable, and an expansion in progress shows
        // the busy indicator.
        if (!Audio543559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543559_track_types, R.array.Audio543559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the maximum age. It is 0 when a track info dialog is being
                // restored.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackItem != null)
                    maxAgeMillisecs = 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543559/playlist_72";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio543559_track_files, R.array.Audio543559_track_titles, R.array.Audio543559_track_descriptions, R.array.Audio543559_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543559_track_types, R.array.Audio543559_track_files);
            if (Audio543559_PlaylistManager.isExpanding(this))
                startProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to take the foreground from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so a later recreation does not reopen
                // the dialog.
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item, so no info dialog follows.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the action bar.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; once found, a busy indicator
        // requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the blink timer stopped so neither runs into a destroyed
        // activity; playerService is dropped as the last step before the superclass.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null)
            blinkTask.stop();
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Shuffle items change the mode but leave handled false, so the superclass still receives
        // them; the repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            default:
                handled = false;
                break;

            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String text;
                String shareText;
                String nowPlaying;
                handled = true;
                text = "";
                // A prepared service supplies the text: listening_to around the now-playing text
                // unless it is empty or no_track, plus a space and the URI for a remote item.
                // Otherwise the playlist's current item is described, or the LabelResolver
                // fallback is used when nothing applies.
                if (playerService != null && playerService.isPrepared()) {
                    nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, new Object[]{
                                nowPlaying
                        });
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }
                shareText = text;
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[]{
                            LabelResolver.getLabel(this, lastClickedIndex)
                    });
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543559_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543559");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause so restoreScroll finds them
        // when the list is shown again.
        saveScroll();
        resumedFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time dialog 2 is shown, including after recreation, so the text is always
        // refilled from the saved fields. Each section hides its heading, divider and text
        // together when its field is null or empty.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            return;
        }
        // Starts the lookup for pendingTrackItem. Each callback clears the task, dismisses the
        // progress dialog and opens the info dialog.
        if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a status lookup only for a URI different from lastBadHtml;
                // otherwise the info dialog opens straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2 statusTask = new StreamInfoTask2(new Audio543559TrackInfoDownloadListener(this, item));
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{
                                item.uri
                        });
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataCallback callback = new Audio543559TrackInfoMetadataCallback(this, item);
                // Assets are opened from the playlist's folder when it is set, for example folder
                // "a" and uri "b.mp3" give "a/b.mp3". When opening fails, the info dialog shows
                // the item's title and description.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                        assetTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Audio543559TrackInfoFallbackRunnable(this, item));
                        return;
                    }
                }
                // Any other item has its tags read from its URI by StreamInfoTask, reporting
                // through the same metadata callback.
                StreamInfoTask tagTask = new StreamInfoTask(callback);
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{
                        item.uri
                });
                return;
            }
            // With no pending item, for example when dialog 3 is shown again after its lookup
            // finished, an unavailable message is posted and an error event is logged.
            if (handler != null)
                handler.post(new Audio543559TrackInfoUnavailableRunnable(this));
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the current mode is checked each time the menu opens, so changes
        // made with the indicator buttons are reflected.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode check the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context menu groups, mapped to sound types 1, 2 and 4.
     * The pending request is cleared for every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, sets nothing but still clears
        // the pending action.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the activity is being recreated for a configuration change.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is running, so recreation reopens the
        // progress dialog and its lookup.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll can only be read from the live dialog, so it is captured just while the info
        // dialog is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackStatusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with PLAYER_TYPE 0 is sent through bindService, and BIND_AUTO_CREATE
        // creates the service if it is not running. serviceBinding blocks a second request until
        // onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
        // them; each is registered once per start and unregistered in onStop.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // The service is usually not bound yet at this point, so this often shows the idle state
        // until onServiceConnected refreshes again.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio543559_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Cached views are dropped so refreshControls and setTrackTitle look them up afresh, and
        // the busy indicator is collapsed.
        trackTitleView = null;
        progressBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist results from the manager. LOADED and EXPANDED adopt the playlist the
            // manager published statically, NOT_LOADED falls back to a full expansion, and an
            // ERROR carrying ERROR_EXPANDING ends the busy indicator.
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true only when a service exists and
                // either holds no playlist or holds the same one as this screen's old playlist.
                // Only then is the service switched to the new list below.
                boolean playlistPlaying = !(playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the switch and applied to the loaded list, so a
                // saved file cannot override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServiceState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, so the file reflects the merged
                    // modes and current track.
                    savePlaylist();
                    if (playlistPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    refreshControls();
                    // A service paused on the new list makes the time blink, as after a fresh
                    // connect.
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = !(playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServiceState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // The EXPANDED path saves nothing here because expansion was requested with
                // SAVE_AFTER_EXPANDING; it only ends the busy indicator.
                stopProgress();
            } else if (!"com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app984435.Audio543559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Player broadcasts about another playlist are ignored so this screen's controls only
            // follow its own playback.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String text;
            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing shows pause at once and zeroes the position, so the controls react
                    // before playback actually begins.
                    case Preparing:
                        if (playerService != null) {
                            text = playerService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless the no_track placeholder is showing,
                        // which is kept.
                        if (trackStatusText != null && !trackStatusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing refreshes the whole bar, which sets the duration and restarts
                        // the one-second updater.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the current-track marker follows the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a stopped service shows a blank
                // title unless the placeholder is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && trackStatusText != null && !trackStatusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Brings each playlist item's cache record into line with the files on disk and with the
     * player, in the background, and returns whether any record changed; onPostExecute then
     * redraws the rows. owner must be set before execute, and the loop reads owner's playlist and
     * services from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio543559 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.playerService != null) {
                    // playingThis is true when the service is playing this playlist. When it is
                    // not, no item counts as current, because the comparison is made against
                    // AudioItem.empty().
                    boolean playingThis = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem currentItem = playingThis ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling from onStop ends it
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is missing.
                                if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // This reads the state captured in cacheItem before the updates above,
                            // so a record just reset to NONE still takes the QUEUED or PLAYING
                            // branch it had before.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued downloadable non-live items are put
                            // back in the download queue.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.cacheService.enqueueDownload(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and no change in any other state.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheState newState;
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!owner.playerService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback states are left
                    // as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    continue;
                                owner.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }
            // Stays false when there is no playlist or no bound cache service, so nothing is
            // redrawn.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the run finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
