/*
 * Runs a music screen that lists a playlist in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors the service's state in a seek bar, time
 * labels, play and pause buttons, and shuffle and repeat icons. The playlist is built straight
 * from resource arrays, or comes from the Audio543610_PlaylistManager service. That service is
 * started with LOAD, EXPAND or SAVE intents, answers with local broadcasts, and passes the
 * Playlist object through its static setLoadedPlaylist and getLoadedPlaylist. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service updates reach the screen only between those two calls. Shuffle and repeat modes persist
 * in shared preferences, and track details are shown through managed dialogs 2 (the info sheet)
 * and 3 (a progress dialog that starts the fetch).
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
 * A player that can play audio in the background via the {@link AudioService} and interact with
 * it via a {@link RecyclerView} containing a list of {@link AudioItem}.
 */
public class Audio543610 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    //region private fields

    private static boolean initialized = true;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * onCreateItemContextMenu adds items only for groups 1 to 4 and 6. onContextItemSelected also
     * dispatches on the play, pause, stop, reset and cache group ids declared below. Every item's
     * id is the row position, so any group can find its track.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ONCE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_CACHE_ADD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Choosing this group stores the track in pendingTrackInfoItem and opens dialog 3.
     * onPrepareDialog(3) then starts the metadata fetch, and showTrackInfo later swaps the
     * progress dialog for dialog 2.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    // Player types
    private static final int PLAYER_TYPE_STREAM = 0;

    /**
     * Static, so every instance of this screen shares one gate. shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found.
     * Several branches compare it with R.string.no_track to tell a real title from the
     * placeholder, and it is saved under "StatusText" across recreation.
     */
    private String statusText;

    /**
     * Passed to LabelResolver.getLabel when a share text has to fall back to a label instead of a
     * track description.
     */
    int currentIndex = -1;

    /**
     * Set only by applyColors when its textColor argument is not -1, and then painted as the
     * background of the music_controls layout.
     */
    private int bgColor;

    // For ringtone dialog logic
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, records which row and which sound type a permission flow
     * is for. The type is 1, 2 or 3 (the request codes below), and -1 in both fields means nothing
     * is pending. Deny, cancel and every permission result reset both fields.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType in each onStart.
     */
    private PlayerType currentMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a second message replaces the text of the first instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Default tint for controls until applyThemeColors replaces it with a color from the toolbar
     * theme or a caller-supplied color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the theme's secondary color, and it equals iconColor when no toolbar theme resolves.
     */
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All four start true and gate both the context menu entries and the handling of a selected
     * entry.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShareAction = true;

    /**
     * Inflated in onCreateDialog(2), filled in onPrepareDialog(2), and read in onSaveInstanceState
     * to capture the dialog's scroll offset.
     */
    private View trackInfoView;

    /**
     * These fields hold the info sheet's contents. Each is saved and restored through the instance
     * bundle, so dialog 2 can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is in flight. It is saved as the parcelable
     * "GettingTrackInfo", and on restore a non-null value makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against each live-stream uri in isNewBadHtml. volatile makes a write from a
     * background thread visible to the UI thread that reads it. It is saved and restored as
     * "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean indicatorVisible = false;
    /**
     * True when the playlist has to be built by the playlist manager from resource arrays. It
     * drives loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected plays track 0 once both a playlist and
     * the service are available, then clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Assigned in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise. The
     * refresh animation methods treat null as a menu that does not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later. It is saved as "StartProgressWhenActionReady" across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is true when the playlist is
     * expandable, and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction cacheLoader;

    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;
    boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra on a fresh launch only, with -1
     * meaning none. It is played and reset to -1 the first time both the playlist and the service
     * are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * A LocalBroadcastManager, so the three receivers registered in onStart receive only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region private methods

    private void startRefreshAnimation() {

        // Expanding the refresh item's action view shows the progress state. Without a menu item
        // yet, the request is parked in progressPending for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when there is no menu item, so a request parked before the menu existed is
        // not replayed after the work has already ended.
        progressPending = false;
    }

    @SuppressWarnings({"ConstantConditions", "UnusedParameters"})
    private void updateControls() {

        // The seek bar is looked up again on every call because onStop nulls the field. A layout
        // without a seek bar skips the whole refresh.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        boolean playingThisPlaylist = isPlayingThisPlaylist();
        // When no service is bound, or the service holds a different playlist, the controls are
        // reset to an idle state. The adapter is still notified so row highlights drop any playing
        // marker.
        if (audioService == null || !playingThisPlaylist) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only when the service reports a prepared track. An
        // unprepared track leaves the bar enabled at 0.
        boolean hasTrack = audioService.isPrepared();
        if (hasTrack) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when there is no cached title view, no text yet, or the
            // placeholder. This keeps an error or status text set by a broadcast. playTrack nulls
            // trackTitleView to force this refresh.
            if (this.trackTitleView == null || this.statusText == null ||
                    this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            // A position of -1 means the service has none to report, and it is shown as 0:00. Both
            // this label and the total below use TimeFormatter on millisecond-style values from
            // the service.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int total = audioService.getDuration();
            setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

            if (audioService.isPlaying()) {
                final SeekBar finalSeekBar = this.seekBar;

                // Starts the one-second progress loop. progressUpdater schedules itself again on
                // the seek bar for as long as the service keeps playing.
                finalSeekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each refresh. Only user drags act: they seek the service when
        // it holds this playlist, and they always update the time label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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

        // Runs after the listener is installed, so the buttons reflect the service's play state
        // even when no track is prepared.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the action and the file name. The Playlist object is handed to the
     * manager through its static setter just before the service starts, so the setter must run
     * first.
     */
    private void savePlaylist() {

        final Intent playlistMgrIntent = new Intent("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.action.SAVE",
                null, this, Audio543610_PlaylistManager.class);
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543610_playlist.json");
        Audio543610_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistMgrIntent);
    }

    /**
     * Leaves the time label visible, since the blinker could stop during an invisible phase.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current-time label, giving a flashing time while playback is paused.
     * The blinker is started on Paused and stopped by stopBlinking and onDestroy.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {

                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Builds the text that is shared for a row. For title "Song", artist "A" and year "1999", the
     * text is "Song (A, 1999)". For title "Song" and album "B" only, it is "Song (B)". Without a
     * title, the uri stands alone. Either way the text is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present parts go inside one pair of parentheses, joined by ", " in the order
                // artist, album, year. Missing parts leave no empty slot or extra comma.
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // Remote items get their uri appended after a space, so the shared text carries
                // the stream or file address.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, only the uri is used. The remote-append step above does not run
                // in this branch, so the uri is not repeated.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The format is applied even when nowPlayingText is still empty, such as for a null item
        // or an item with no title and no uri.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * maxAgeMilliseconds is forwarded unchanged as MAX_AGE_MILLISECS. onCreate passes 0 while a
     * track info dialog is being restored and one day (24 × 60 × 60 × 1000 = 86,400,000 ms)
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistMgrIntent = new Intent("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.action.LOAD", null, this, Audio543610_PlaylistManager.class);
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543610_playlist.json");
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistMgrIntent);
    }

    /**
     * Called by the fetch callbacks with the result, or with the empty result when no fetch is
     * made. The task and pending item are cleared first, so a save during the posted gap does not
     * record a fetch as still running.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dropping managed dialog 3 dismisses the progress indicator and discards its
                    // cached instance, so the next track info request builds a fresh one.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Listener statistics are built only for a non-null result that is not the
                    // empty result. A status of 0 selects the offline text, and any other
                    // value selects the online text.
                    if (result != null && result != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // When the status page reports a song, it goes under the item title
                            // after a blank line. For the title "Radio" and the song "Tune", the
                            // result is "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastInfo = getString(
                                        (result.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared on every call, so onPrepareDialog hides
                    // those three sections for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog(2) fills the sheet only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label is chosen by the same isNewBadHtml test that decides
                    // whether a live stream is fetched.
                    Analytics.trackEvent(getActivityType(), "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last stream whose status fetch failed. A
     * null uri counts as not new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * The same click listener serves both buttons, so each caller must tell BUTTON_POSITIVE from
     * the rest by the which argument. Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Refreshes the seek bar and time label once, then schedules itself after another 1000 ms
     * while the service is playing. The loop ends when playback stops, the service reference is
     * dropped, or onStop nulls the seek bar.
     */
    private Runnable progressUpdater  = new Runnable () {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar == null) return;

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                // An unknown position of -1 is passed to setProgress, which clamps values below 0
                // to 0, and the label shows 0:00.
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The argument means the pause button should show. It is forced false unless the service holds
     * this playlist, so exactly one of play and pause is visible, and another list's playback
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean visible) {

        visible = visible && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * SEQUENTIAL draws the shuffle icon with activeIconColor, and SHUFFLE tints it with iconColor.
     * The SHUFFLE branch keeps whichever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                int color = activeIconColor;

                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local playlist first and then to the service's playlist. The service
     * copy is shuffled only when its order differs from the local list. If both refer to one
     * shuffled list, hasSameOrder avoids a second shuffle that would change the order again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist TmpPlaylist = null;

        if (audioService != null) {
            TmpPlaylist = audioService.getPlaylist();
        }

        if (TmpPlaylist != null) {
            TmpPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !TmpPlaylist.hasSameOrder(playlist)) {
                    TmpPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE". commit writes synchronously, so
                // loadShuffleMode sees the new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and the default case show the repeat icon in activeIconColor. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the repeat icon, both tinted with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat == null) return;

        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int repeatColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeat.setColorFilter(repeatColor);
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service is told first and then the local playlist, so both agree before the icon and the
     * "REPEAT_MODE" preference change. A null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves a cache file name to a path through the bound cache service and checks that the
     * file exists. With no cache service, or a null or empty name, the result is false.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }
    
    /**
     * Local broadcasts from AudioService arrive here. Every action is ignored unless the service's
     * playlist is the same playlist as this screen's, so another list's playback leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                // The state extra must name a PlaybackState constant. valueOf throws for a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the pause button shows, blinking stops, and the bar
                    // and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked only when it shows something other than the
                        // placeholder, so a stopped player shows an empty title instead of the
                        // last track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh reads the duration and title and restarts the one-second
                        // progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            // The paused state flashes the current-time label until a later state
                            // calls stopBlinking.
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Row views reflect the service state, so every handled state change redraws the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the placeholder. A real text is blanked when the service
                // is stopped and a non-placeholder title is already shown, which matches the
                // Stopped branch above.
                String status = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title line. A null message leaves
                // the title unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackTitle(String text) {

        // Stored before the view lookup, so statusText stays accurate for later comparisons and
        // for instance state even when the view is absent.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a fresh playlist to the service while keeping the track the service is on. When the
     * service list differs from this screen's playlist, a different playlist returns without any
     * change. For the same playlist, the current index is carried over, or looked up by item and
     * then by uri. For example, if the service's current item sits at index 5 in the new list,
     * index 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {

            Playlist.prepare();

            // The receivers assign the loaded list to the playlist field before calling here, so
            // this compares the service list with newPlaylist itself. An identical list skips the
            // index work.
            if (!oldList.isIdentical(playlist)) {

                if (!oldList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int currentTrackIndex = oldList.getCurrentIndex();

                // The old index is trusted only when it still points at the item the service is
                // playing. Otherwise the service's current item is searched for in the new list,
                // and with no current item the index becomes -1, which the validity check below
                // ignores.
                if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(oldList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(currentItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }

            // Runs whenever the service already had a list, so the new list records whether the
            // service is playing, paused or stopped.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the list it handed over
     * through getLoadedPlaylist. NOT_LOADED falls back to building a new list by expansion. An
     * ERROR with ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean start;

            if ("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it asks whether the service
                // has no list or holds the list this screen had before the load.
                start = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences win over whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager after being synced and
                    // shown.
                    savePlaylist();

                    if (start) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Restarts the flashing time when the loaded list is the one the service has
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load starts a rebuild from the resource arrays. Its result comes back
                // here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike the LOADED branch, this one does not save, because the expand intent asks
                // the manager to save after expanding. It always ends the refresh animation, even
                // when no list was handed over.
                start = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (start) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Statuses other than ERROR_EXPANDING change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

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
     * Codes 1 to 3 serve two purposes: they select the sound type in checkStoragePermission, and
     * they are the permission request codes, so onRequestPermissionsResult maps them back to the
     * same types. Code 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int RINGTONES_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATIONS_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARMS_PERMISSION_REQUEST_CODE = 3;
    private static final int CHANGE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Records the pending type and row, then makes sure storage write permission is granted before
     * setAsSound runs. Without the permission, it shows a rationale dialog or requests the
     * permission directly, and the outcome arrives in onRequestPermissionsResult. With the
     * permission, the sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermission(int type, int index) {

        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as the request code, and it
                                        // equals the type argument because it was assigned at the
                                        // top of this method.
                                        ActivityCompat.requestPermissions(Audio543610.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    default:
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
                        }
                );

            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // A type outside 1 to 3 sets nothing, but the pending values are still cleared.
            switch (type) {
                case RINGTONES_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATIONS_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARMS_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen for
     * this application's package. The return lands in onActivityResult with code 50, which
     * continues with checkStoragePermission using the saved type and row.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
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
                }
        );
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Both time setters look up their view once and cache it. onStop does not clear these two
     * views.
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
     * An argument of -1 takes the text color of the toolbar theme. If that theme does not resolve,
     * iconColor keeps its previous value. activeIconColor starts equal to iconColor and is
     * replaced by the theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeId);
                iconColor = ThemeUtils.getTextColor(themed);
            }
        } else {
            iconColor = color;
        }

        activeIconColor = iconColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // Play, pause, prev, next and both time labels use iconColor, while the shuffle and repeat
        // indicators start in activeIconColor until their update methods retint them.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid row, not a live stream,
     * and telephony for ringtones. Each failure shows its own long toast. Only when every check
     * passes is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {

        if (isStorageMounted()) {

            AudioItem item;
            if (playlist != null) {
                item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for types other than ringtone, notification and
                        // alarm, and every caller in this class passes one of those three.
                        Toast.makeText(Audio543610.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio543610.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio543610.this, SetRingtoneService.class);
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
            Toast.makeText(Audio543610.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row current in the local playlist, gives the playlist to the service, and sends a
     * play intent for that index. Nothing is sent when the adapter has no item there or no service
     * reference exists. If the service is not bound, the play intent is also used to bind, and the
     * controls refresh in onServiceConnected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);

            // Starting the service as well as binding it keeps playback going after onStop
            // unbinds.
            startService(intent);
            // Clearing the cached view makes the next updateControls pass its title check and show
            // the new track's text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. Neither
     * changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    /**
     * On connect, the service is taken from the binder, the controls are refreshed, and the
     * playlists are reconciled. An empty service gets this screen's list. When both hold the same
     * playlist, this screen adopts the service's instance and the adapter shows it, so both share
     * one index and state. A pending auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Initial startup
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Adopting the service's instance keeps the local current index and player
                    // state in step with playback.
                    playlist = svcPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A specific row from the launch intent wins over a generic pending auto-play of
                // row 0, and both requests are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays set.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service switches to the shared cache file and merges this screen's
     * own cache file into it. That is why the connection is bound before any download actions use
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = ((AudioCacheService) serviceBinder.serviceRef.get());
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543610_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    //endregion

    //region overridden MivorioActivity members

    @Override
    protected final void applyColors(int textColor, int accentColor) {

        if (textColor != -1) {
            bgColor = textColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(bgColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543610_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision belongs to the static adGate, with "none" as its key.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void loadAds() {
        // The superclass loads first, then a banner is placed in contentAdLayout.
        super.loadAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    //endregion

    //region overridden Activity members

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the local playlist to the service and starts from the playlist's
                // current index, or 0 without a playlist. Nothing happens when no service
                // reference exists.
                case R.id.play: {

                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio543610_activity_title);
                        Analytics.trackEvent(getActivityType(), "Play", "Audio543610");
                    }
                }
                break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this playlist, it advances. Otherwise only the local
                // cursor moves, and the list is redrawn to show the new current row without
                // starting playback.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles shuffle between SEQUENTIAL and SHUFFLE and confirms the change with a
                // toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Each tap moves repeat one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                    // back to OFF.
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
    }

    /**
     * Every item takes the row position as its item id, which onContextItemSelected reads back. An
     * invalid row adds nothing. The ringtone entry appears only on devices that report telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {

        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }

        AudioItem item = playlist.getItem(i);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item ids here are row positions. An id of -1 did not come from the track menu and goes to
     * the superclass.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int adapterPosition = item.getItemId();

        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(adapterPosition);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;

            // The three sound entries follow the same chain: write-settings permission first, then
            // storage permission, then setAsSound. Without write-settings, the chain resumes in
            // onActivityResult.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RINGTONES_PERMISSION_REQUEST_CODE, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(RINGTONES_PERMISSION_REQUEST_CODE, adapterPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(NOTIFICATIONS_PERMISSION_REQUEST_CODE, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATIONS_PERMISSION_REQUEST_CODE, adapterPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(ALARMS_PERMISSION_REQUEST_CODE, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(ALARMS_PERMISSION_REQUEST_CODE, adapterPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            // Builds a plain-text share for the selected row, not for whatever is
                            // playing. The label fallback runs only if the formatted text comes
                            // out empty.
                            String nowPlayingText = describeTrack(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        LabelResolver.getLabel(Audio543610.this, currentIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

            // Both play groups start playback of the row through playTrack.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_ONCE:
            {
                playTrack(adapterPosition);
                getEventName();
                getString(R.string.Audio543610_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Audio543610");
            }
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
            {
                // Pause acts only when the row is the current track of the playlist the service
                // holds, so the command cannot pause a different track.
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
                break;

            case CONTEXT_MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
                break;

            case CONTEXT_MENU_GROUP_RESET:
            {
                // For the current track, playback rewinds to 0 and the stored cache size for its
                // uri drops to 0. For any other row, only the cache size is reset, and only while
                // the cache service is bound. The list redraws whenever something was reset.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(adapterPosition), 0);
                        }

                        needRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(adapterPosition), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;

            case CONTEXT_MENU_GROUP_CACHE_CACHE_ADD:
            {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(adapterPosition);

                    if (audioItem != null) {

                        // Only downloadable items that are not live streams are queued, so other
                        // rows fall through without feedback.
                        if (audioItem.isDownloadable()) {

                            if (!audioItem.type.isLiveStream()) {

                                // IdGenerator supplies distinct request codes, so each
                                // PendingIntent stays separate instead of being matched to, and
                                // replaced by, an earlier one with the same code.
                                int id = IdGenerator.next();
                                // A local alias of the field, read once for the playlist id extra.
                                Playlist playlist = this.playlist;
                                String key = audioItem.title;

                                // The play intent is prepared now and fired later by the cache
                                // service through autoStart when the download finishes. It carries
                                // the row index, playlist id, manager prefix, optional title, and
                                // a nested PendingIntent that reloads the saved playlist, so
                                // playback can start even if this screen is gone.
                                Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", adapterPosition);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                                }

                                String prefix = Audio543610_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                                if (key != null && !key.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", key);
                                }

                                Intent loadIntent = Audio543610_PlaylistManager.buildLoadIntent(this, "Audio543610_playlist.json");
                                PendingIntent pendingLoadIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                PendingIntent autoStart = PendingIntent.getService(this, id, playIntent, 0);
                                if (autoStart != null) {
                                    // A bound cache service takes the download request directly.
                                    // Otherwise the request goes through a DOWNLOAD intent with
                                    // autoplay on and the same pending intent.
                                    boolean cacheAlreadyBound = (cacheService != null);
                                    if (cacheAlreadyBound) {
                                        cacheService.download(audioItem.uri, false, true, autoStart);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.mivorio.dev712412.app984435.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev712412.app984435.extra.AUTOPLAY",
                                                true);

                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoStart);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio543610_activity_title);
                                    Analytics.trackEvent(getActivityType(), "Play", "Audio543610");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(adapterPosition);

                    if (audioItem != null) {

                        if (audioItem.isDownloadable()) {

                            if (!audioItem.type.isLiveStream()) {

                                // Same eligibility as adding to the cache, but autoplay is off. A
                                // bound service queues the uri directly, otherwise a DOWNLOAD
                                // intent is sent.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra(
                                            "com.mivorio.dev712412.app984435.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev712412.app984435.extra.AUTOPLAY",
                                            false);

                                    startService(downloadIntent);
                                } else {
                                    cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs a bound cache service. Without one, the selection does nothing.
                if (playlist != null && cacheService != null) {

                    AudioItem audioItem = playlist.getItem(adapterPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(adapterPosition);

                    if (audioItem != null) {

                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, and through a direct call when it is.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.mivorio.dev712412.app984435.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int adapterPosition) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // adapter, are ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);
        getEventName();
        getString(R.string.Audio543610_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio543610");
    }

    /**
     * Requests a full rebuild of the playlist from the four track resource arrays. An empty
     * expandable playlist carrying the key, shuffle mode, repeat mode and owner class is handed
     * over through the manager's static setter. The manager saves after expanding and replies with
     * PLAYLIST_EXPANDED or ERROR. The refresh animation runs until one of those arrives.
     */
    private void expandPlaylist() {

        Intent playlistMgrIntent = new Intent(
                "com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543610_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543610/playlist_121";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandablePlaylist = expander.build();
        Audio543610_PlaylistManager.setLoadedPlaylist(expandablePlaylist);

        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543610_track_files);
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543610_track_titles);
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543610_track_descriptions);
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543610_track_types);

        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543610_playlist.json");
        playlistMgrIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistMgrIntent);

        startRefreshAnimation();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the click handlers and the list, restores saved fields, and
     * picks the playlist source. When the manager is idle, an expandable list is loaded from the
     * saved file, and a fixed list is built from the arrays and shown at once. When the manager is
     * busy, its broadcast delivers the list after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543610_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id instead of giving it a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not force the
        // RecyclerView to re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight fetch counts as an open track info dialog when choosing the
            // playlist max age below.
            gettingTrackInfo = pendingTrackInfoItem != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so a recreation does not replay the auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is started here. The
        // result arrives through the playlist receiver instead.
        if (!Audio543610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio543610_track_types,
                    R.array.Audio543610_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable lists.
                refreshNeeded = true;

                // one day
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;

                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built in one step from the track arrays and
                // shown right away, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543610/playlist_121";
                expander = expander.addTracks(
                        this,
                        R.array.Audio543610_track_files,
                        R.array.Audio543610_track_titles,
                        R.array.Audio543610_track_descriptions,
                        R.array.Audio543610_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation, the saved playlistExpandable and refreshNeeded values are kept. A
            // fresh start with a busy manager computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543610_track_types,
                        R.array.Audio543610_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio543610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects colors derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * These are managed dialogs. Each id is created once and cached, and onPrepareDialog runs
     * before every show, so content filling and fetch start happen there. removeDialog drops a
     * cached instance.
     */
    @SuppressWarnings("UnusedParameters")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops a later recreation from reopening the
                                // sheet, because showingTrackInfo is what gets saved.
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

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch with interruption and discards the pending
                // item, so AsyncTask skips its completion step. The dialog is removed only when a
                // task existed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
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

        switch (id) {
            case 2:

                // A restored dialog whose flag is already false, or one with no inflated view, is
                // left untouched.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                // This hide-or-fill pattern repeats for artist, album, year, listener stats and
                // description. An empty value hides the heading, divider and text, and a non-empty
                // value sets the text and makes all three visible again, since a cached dialog may
                // have hidden them before.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    // Empty artist, hide the section
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    // Empty album, hide the section
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    // Empty year, hide the section
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    // Empty shoutcast, hide the section
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    // Empty description, hide the section
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the new
                            // description has a height to scroll within. This restores the offset
                            // saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case 3:

                // Showing dialog 3 with no pending item posts the unavailable message instead of
                // starting a fetch.
                if (pendingTrackInfoItem == null) {
                    if (handler != null ) {
                        handler.post(new Audio543610TrackInfoUnavailableRunnable(this));
                    }

                    Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                final AudioItem item = pendingTrackInfoItem;

                // For live streams, the status page is fetched unless this uri is the one whose
                // last fetch failed. In that case the dialog opens at once with the empty
                // result, so a failing stream is not fetched again on every open.
                if (item.type.isLiveStream()) {
                    final String uri = item.uri;

                    if (isNewBadHtml(uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543610TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    MetadataCallback callback = new Audio543610TrackInfoMetadataCallback(this, item);

                    // Asset files are opened from the APK, with the playlist folder as a prefix
                    // when one is set. For folder "music" and uri "a.mp3", the path is
                    // "music/a.mp3". Other items are read from their uri by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio543610TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when showShareAction is
     * false. The refresh item is kept only for expandable lists, and a parked animation request is
     * replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareButton = menu.findItem(R.id.share);

            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle item selection
        switch (item.getItemId()) {
            // The repeat items report themselves handled only when a playlist exists. Without one,
            // the click passes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Shuffle items apply the mode but report unhandled, so the superclass also receives
            // the click.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild, so refreshPlaylistView can scroll
                // back to the same row when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543610_activity_title);
                Analytics.trackEvent(getActivityType(), "Refresh", "Audio543610");
                Analytics.trackEvent(getActivityType(), "Refresh", null);
                handled = true;
                break;
            case R.id.share:

                String nowPlayingText;
                // A prepared service supplies the text: its now-playing text wrapped in
                // R.string.listening_to, plus the uri for a remote item. For now-playing text
                // "Song" on a remote item, the share reads the formatted "Song" text, a space,
                // then the uri. Without a prepared track, the local playlist's current row is
                // described instead.
                if (audioService != null && audioService.isPrepared()) {

                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText == null || nowPlayingText.length() <= 0 ||
                            nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    nowPlayingText = "";

                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = describeTrack(playlist.getCurrentItem());
                    }
                }

                // If both sources yield nothing, the share falls back to a label from
                // LabelResolver.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(Audio543610.this, currentIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            default:
                handled = false;
                break;

        }

        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The submenu entries are re-checked before each display from the stored modes, so the
        // menu matches changes made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                int groupId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(groupId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                int groupId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;

                    default:
                        groupId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(groupId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, since each request asks for the single storage
     * permission. The pending row is used for the chosen type, and the pending values are cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONES_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATIONS_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARMS_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not used. The permission is checked again directly, and only when it
        // is granted and a type and row are still pending does the flow continue to the storage
        // check.
        if (requestCode == CHANGE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position even when the activity is later stopped or
        // destroyed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this only for a configuration change, so the flag is true during that
        // recreation and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {

        // The fetch is cancelled so its callback does not post to a destroyed activity, and the
        // blinker stops before the views go away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable list is refreshed from the manager's recorded status.
        // EXPANDED rebuilds from the arrays, SAVED reloads the file with a one-day age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio543610_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // one day
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * The adapter is created once and then given each new playlist. Auto-play is attempted only
     * with both a playlist and a bound service. It plays when the service is stopped, or paused on
     * another list, and the request is cleared either way.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;
        final PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this, // context menu listener
                    this, // item click listener
                    playlist,
                    R.layout.audio_list_row_audio543610);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has the new list, so the saved first row is scrolled into view on
        // the current content.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play never interrupts active playback. It starts only when the service is
            // stopped, or paused on a different list. For example, a service paused on this same
            // list is left paused, and the request is dropped anyway.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Both stored modes live in one private preferences file, keyed "REPEAT_MODE" and
     * "PLAYLIST_MODE".
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference normally decides the mode. Because the read defaults to OFF, the
     * playlist, the service, and finally OFF are consulted only if the preferences cannot be
     * opened.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeVal = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored value that is not a RepeatMode name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(modeVal);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeVal = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored value that is not a ShuffleMode name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeVal);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {

        // Uses this activity's own preferences file, separate from the modes file, and defaults to
        // the top row.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // The first fully visible row is stored. RecyclerView.NO_POSITION, such as for an
            // empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored with the scroll
                        // row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {

        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBad7Html);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the sheet shows. Otherwise the
        // bundle has no scroll entry and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * True only when a service is bound, a local playlist exists, and the service holds the same
     * playlist. Most control updates and receiver actions depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onStart() {
        super.onStart();

        currentMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with the stream player type. bindRequested prevents a
        // duplicate bind before the connection callback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none exists, and onStop unregisters it and clears
        // the field, so registration stays balanced across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543610.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before the service connects, this shows the idle state. onServiceConnected
        // refreshes the controls again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so the
        // two do not overlap.
        if (playlistExpandable) {
            if (!Audio543610_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        // Views are dropped so the next start looks them up again from the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install. From API 23 on,
     * Settings.System.canWrite reports the user's choice from the system screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) ? true : Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE reports
        // a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //endregion

    //region private classes

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio543610 activity;

        /**
         * Reconciles cache entries with the files on disk and with the service's current track.
         * The result is a Boolean that tells onPostExecute whether any row needs redrawing.
         * Cancellation is checked before each row.
         */
        @Override
        protected final Object doInBackground(Object... params) {

            boolean changed = false;

            // With no playlist or no bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return changed;
            }

            // onWifi comes from isCacheEnabled and online from isAutoDownloadEnabled. The names
            // are used below as they stand.
            final boolean onWifi = CacheSettings.isCacheEnabled();
            final boolean online = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                final boolean currentSameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in as the current
                // item, and every row is compared against it.
                final AudioItem currentAudioServiceItem = currentSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {

                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {

                        final String uri = audioItem.uri;
                        final boolean isCurrentAudioServiceItem = audioItem.isSameAs(currentAudioServiceItem);

                        // Cache has item so check if there are updates needed
                        if (activity.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A flagged entry keeps its flag only while caching is enabled and its file is
                            // present. An unflagged DOWNLOADED entry is flagged under the same
                            // condition, and is otherwise reset to NONE. Both of these cases count
                            // as a change.
                            if (cacheItem.cached) {
                                // Is file flagged but no longer downloaded?
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, entries still QUEUED are queued again if the item is
                            // cacheable and not live. PLAYING or STREAMING entries that are not
                            // the service's current track are set to STOPPED.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentSameAsService || !isCurrentAudioServiceItem)) {

                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Check if this is the current track and update
                        if (currentSameAsService && isCurrentAudioServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the flag and download states are reconciled. Play-state
                // marks are left as they are.
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {

                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {

                        final String uri = audioItem.uri;

                        // Cache has item so check if there are updates needed
                        if (activity.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                // Is file flagged but no longer downloaded?
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;

            // A cancelled run or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing needs undoing on cancel, because each cache change was applied row by row as it
         * was found.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    //endregion
}
