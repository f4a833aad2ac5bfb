/*
 * Runs the screen for one playlist whose tracks come from four resource arrays. It either builds
 * the list at once or, for expandable lists, loads and expands it through
 * Audio543589_PlaylistManager. onStart binds AudioService and AudioCacheService and registers
 * three local receivers, and onStop undoes all of this; the service connection decides whether the
 * activity and the service share one Playlist instance. The trackInfo fields are a handoff area: a
 * lookup started by dialog 3 fills them and dialog 2 displays them. Repeat and shuffle modes are
 * stored in shared preferences, and those stored values win over any mode a playlist carries.
 */
package com.mivorio.dev712412.app984435;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.AssetManager;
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
 * Playlist screen for one fixed track set: list, transport controls, context actions (ringtone,
 * share, download, track info) and syncing with AudioService and AudioCacheService. The activity
 * keeps its own Playlist and, once bound, shares or swaps it with the service's so both act on the
 * same tracks.
 */
public class Audio543589 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRunFlag = true;
    /**
     * One gate object is shared by every instance of this screen because the field is static.
     * shouldShowAds asks it, under the key "none", whether ads are allowed each time it is called.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Holds the last toolbar color other than -1 passed to applyColors. That color is painted as
     * the background of the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Text most recently passed to setTrackTitle, stored even when no title view was found.
     * refreshPlaybackUi checks it to decide whether the service's now-playing text may replace the
     * title. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the same no_track
     * placeholder. It is written to and read back from the saved instance state.
     */
    private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy. Almost
     * every method checks it for null and then acts as if there were no service: the buttons do
     * nothing, the controls show the idle state, and mode lookups skip the service fallback.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with the local broadcast manager. onStart
     * registers it only when it is null, and onStop unregisters it and sets it back to null.
     * ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache connection, so onStart binds only when no connection exists and onStop
     * unbinds only what was bound. The connection callbacks and onStop keep it current.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before the first connection. Download, enqueue and delete
     * requests use it directly when present and otherwise send start intents to AudioCacheService.
     * Cancelling a download and resetting a position need it and do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate. All three receivers are registered on it in onStart, so only
     * broadcasts sent through the local manager of this process reach them, not system-wide
     * broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation in flight, if any. onStop cancels it with interruption and drops the
     * reference, and the task's loops check isCancelled on every row so they stop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset. It stays null until dialog 2 is created for
     * the first time.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. Each new info result sets it to 0 so a new
     * track starts at the top, onSaveInstanceState captures it from the open dialog, and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo or a lookup callback fills
     * all six before calling showDialog(2), and onPrepareDialog reads them; a null or empty string
     * hides that section with its heading and divider. All six survive recreation through the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending. It is set when the context menu asks for track info and
     * cleared when the lookup ends, fails or is cancelled. It is saved as a parcelable, and its
     * presence on recreation makes onCreate load the playlist without an age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup for dialog 3, of whichever task type the item needs. Cancelling dialog 3
     * cancels it, onDestroy cancels it, and every result path sets it back to null, so a non-null
     * value means a lookup may still report.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch failed, or null. isDifferentFromLastHtml
     * compares against it to skip a repeat fetch, and it is kept across recreation. Being
     * volatile, a write from any thread is seen by later reads.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the track arrays describe an expandable list. onCreate decides this with
     * Playlist.isExpandable or restores it from the saved state. Only such lists are loaded,
     * expanded, refreshed on restart and saved on stop through the playlist manager; other lists
     * are built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a bound service are present.
     * onServiceConnected and refreshTrackList consume it, and a track index from the launching
     * intent takes precedence over it.
     */
    private boolean playOnStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Also written to the saved state, so a refresh that was running when the activity was
     * recreated shows its spinner again once the new menu exists.
     */
    private boolean refreshInProgress;
    /**
     * True when the options menu should keep its refresh item. Only expandable playlists set it,
     * and it is restored from the saved state on recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. After adoption in onServiceConnected it can be the same instance the
     * service holds, so its index, state and modes are then shared with the service. Every manager
     * broadcast with a new list replaces it.
     */
    private Playlist playlist;
    private PendingAction cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int currentTrackIndex = -1;
    /**
     * Action code and row of a sound request waiting for a permission step, with -1 meaning none.
     * The two request methods set them, and they are cleared once the request is carried out,
     * refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records a bind call not
     * yet undone. Together they keep onStart and playTrack from binding twice. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action bar item. They start as true
     * here, and each is checked both when the menu is built and again when the chosen entry is
     * handled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made with no arguments uses the looper of the thread creating the activity, which
     * is the main thread. Work posted here from lookup callbacks therefore runs where views and
     * dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track named by the launching intent's AutoPlayTrack extra, with -1 meaning none. It is read
     * only on a fresh start, not after recreation, and is consumed by the first connection or list
     * refresh that can act on it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reacts to AudioService binding. Besides storing the service, it reconciles the two
     * playlists, runs a pending autoplay once, and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through serviceRef.get(), so audioService can still be null
            // here; each use below checks for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist hand-over, so on first bind the controls reflect whatever
            // the service was already doing.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the paused blink at once, as the
            // Paused broadcast handler would do, since that broadcast may have come before this
            // activity was listening.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Adopt the service's playlist if it matches ours, otherwise
            // hand ours to the service.
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds a non-empty playlist that is the same as ours, we
                // adopt the service's instance so index and state are shared. If it holds nothing
                // or an empty list, ours is handed over. If it holds a different non-empty
                // playlist, neither side is changed here.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startIndex to 0 and turning autoplay off is done at every
                        // place this class hands a playlist to the service or adopts one.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance, so the list rows show
                        // the index and state of the list the service actually uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes precedence over a plain
                // play-on-start request. Both flags are cleared so the autoplay fires only once
                // per bind.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playOnStartPending = false;
                } else if (playOnStartPending) {
                    playTrack(0);
                    playOnStartPending = false;
                }
            }

            // The indicators are redrawn because adoption may have swapped in the service's
            // instance. Both read the mode from preferences first, so the stored choice is what
            // shows.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // the null checks elsewhere do not catch a dropped connection.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Only cacheBound and audioCacheService follow it; callers
     * of the cache check audioCacheService for null and otherwise fall back to start intents or do
     * nothing.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both index files load as soon as the cache service is bound, so cache lookups made
            // before this point see no entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio543589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the current phase and then flips it, so the label is shown on
                // one tick and hidden on the next. The Paused broadcast and the service connection
                // start the timer, and resetTitleBlink stops it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling 1000 ms tick. It reposts only while the service reports playing, so
     * pausing or stopping ends the loop without explicit removal. A position of -1 means unknown
     * and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once onStop drops the seek bar or the service is gone, the tick does nothing and
            // does not repost, so the chain ends there.
            if (audioService != null && seekBar != null) {
                String position;
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    position = TimeFormatter.format(seekPosition);
                } else {
                    // The raw -1 goes to the seek bar; a ProgressBar keeps its progress within its
                    // range, so the bar sits at the start.
                    seekBar.setProgress(seekPosition);
                    position = "0:00";
                }

                setCurrentTimeText(position);

                // Ticks are posted through the seek bar, so they run on the main thread.
                // refreshPlaybackUi starts a chain each time it finds the service playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A color of -1 means no explicit color, so the primary text color of the toolbar theme is
     * used instead. The shuffle and repeat indicators get the theme's secondary color, which lets
     * an active mode (drawn in iconColor) stand out from an inactive one (drawn in
     * indicatorColor).
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // A style id of 0 means the toolbar theme attribute is not set. iconColor then keeps
            // its current value, which on first use is the field's initial value. onCreate passes
            // -1 here, and applyColors later passes its statusBarColor.
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            iconColor = color;
        }

        // indicatorColor falls back to iconColor when the toolbar theme attribute is missing
        // (resource id 0).
        indicatorColor = iconColor;
        int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), iconColor);
        }

        // Each control is tinted only if the inflated controls layout contains it, so a layout
        // missing some of these views is still colored where it can be. SRC_IN keeps each icon's
        // shape and replaces its color.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators get indicatorColor here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor when their mode is on.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * When the refresh menu item does not exist yet, the request is remembered in
     * refreshInProgress. onCreateOptionsMenu then starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // stopRefreshAnimation undoes this with collapseActionView; the pair shows and hides
            // the item's action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // If the menu item isn't there yet, start once it is.
        refreshInProgress = (refreshMenuItem == null);
    }

    /**
     * Always clears the pending flag, so a stop that arrives before the menu exists also cancels
     * the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop sets it to null. A missing seek
     * bar means the controls layout is absent, so nothing else is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or while the service plays another playlist, the controls are reset to
        // an idle state and the list is redrawn so no row keeps a playing marker.
        if (audioService == null || isPlayingThisPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Writing the placeholder through setTrackTitle also makes statusText the placeholder.
            // That lets a later refresh with a prepared service put the now-playing text back.
            setTrackTitle(getString(R.string.no_track));

            resetTitleBlink();

            // recyclerView is used without a null check. onCreate assigns it before onStart first
            // calls this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            // The maximum is set before the progress, so the new position is not cut down to a
            // maximum left from an earlier, shorter track.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the title view was dropped (by playTrack or onStop)
            // or still shows the "no track" placeholder. Otherwise an error or status message
            // already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // getPosition and getDuration return -1 when unknown. Both are shown as "0:00"
            // rather than being formatted.
            int pos = audioService.getPosition();
            String time;
            if (pos != -1) {
                seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }

            setCurrentTimeText(time);

            int total = audioService.getDuration();
            if (total != -1) {
                time = TimeFormatter.format(total);
            } else {
                time = "0:00";
            }

            setTotalTimeText(time);

            // Only a playing service starts the one-second update chain. A paused or preparing
            // track shows a fixed position until a broadcast or another refresh changes it.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not prepared yet: the bar stays enabled at 0, while its maximum and the time labels
            // keep their previous values.
            seekBar.setProgress(0);
        }

        // The listener is installed again on every refresh. User drags seek the service only while
        // it plays this playlist, but the elapsed-time label follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the setProgress calls made by this class. Without
                // it, every tick of the update chain would seek the service to where it already
                // is.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // updatePlayPauseButtons also checks isPlayingThisPlaylist, so another playlist playing
        // still shows the play button here.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stops the paused-state blink and leaves the elapsed time visible. Without this, a blink
     * stopped during its hidden phase would leave the time invisible.
     */
    private void resetTitleBlink() {
        if (titleBlinker == null || currentTimeView == null)
            return;

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * maxPlaylistAgeMillis is passed through to the playlist manager; callers use 86400000 (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.LOAD", null, this,
                Audio543589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
                "Audio543589_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        // The manager answers through broadcasts. PlaylistManagerReceiver replaces the playlist on
        // PLAYLIST_LOADED and rebuilds it from the resources on PLAYLIST_NOT_LOADED.
        startService(intent);
    }

    /**
     * Builds the share/now-playing line. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)". A title with no artist, album or year is used alone. With no title,
     * the uri is used. Web links get the uri appended after a space. The result is always wrapped
     * in the listening_to string, even when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null
                        && item.artist.length() > 0;
                boolean hasAlbum = item.album != null
                        && item.album.length() > 0;
                boolean hasYear = item.year != null
                        && item.year.length() > 0;
                // Example: title "Song", artist "A", album "B" and no year gives "Song (A, B)".
                // Album "B" alone gives "Song (B)". For a remote item the uri follows after one
                // space.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + item.album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlaying += item.year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, only the bare uri is used, with nothing appended. With neither
                // title nor uri, listening_to is filled with an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The stored value is the enum name written by setRepeatMode. valueOf throws
     * IllegalArgumentException for any other string. This returns null only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Example: a stored "ONE_TRACK" gives ONE_TRACK, and no stored value gives OFF from
            // the default.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Same storage rule as loadRepeatPref, under the key "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * The stored preference wins over the playlist and the service. The fallbacks below are
     * reached only when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    /**
     * Shuffle counterpart of getRepeatMode. The stored preference comes first, then the playlist,
     * then the service, then SEQUENTIAL; the fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistModePref();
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
     * SHUFFLE is drawn in iconColor (on) and SEQUENTIAL in indicatorColor (off). The default
     * branch treats any other value as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The indicator is missing when the controls stub did not inflate, and nothing is changed
        // then.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    // SHUFFLE only changes the tint and keeps the current drawable. The other
                    // branches also reset the drawable to the shuffle icon.
                    indicator.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled first. The service's list is reshuffled only when its order
     * differs from ours, so when both refer to the same adopted instance it is not shuffled twice.
     * The mode is committed synchronously so the next getPlaylistMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local order is shuffled again even when the playlist was already in shuffle mode, so
        // each SHUFFLE request gives a new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A null local playlist always reshuffles the service's list, because there is no
                // order to compare with.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null and gets no toast; the shuffle and repeat buttons pass a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like the shuffle indicator, ALL_TRACKS and ONE_TRACK are drawn in iconColor (on) and OFF in
     * indicatorColor, with a different drawable for ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one icon. Every other mode uses the plain repeat
                // icon, so only the tint tells ALL_TRACKS from OFF.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates service, local playlist, indicator and the stored preference together. Preferences
     * win in getRepeatMode, so skipping the commit would revert the mode on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses the activity-private preferences, separate from the ones returned by getPrefs.
     * NO_POSITION (no fully visible row) is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player state and current index are stored alongside the position,
                        // although restoreListPosition reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the scroll position only. It reads "listIndex" with a default of 0, so a first run
     * starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Runs after every adapter update in refreshTrackList, so a newly loaded or
                // expanded list opens at the row saved by the last onPause or refresh.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * False whenever either side is null; otherwise it defers to Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * On API 23 and above, writing system settings needs a separate user grant checked through
     * Settings.System.canWrite. Below that it is treated as granted.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on, so the version check also keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * One listener is registered for both buttons, so it must tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Pressing back cancels the dialog and calls cancelListener instead of the button
        // listener, so callers clear their pending state in both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards. The name "Audio543589/playlist_100" must match the one used in onCreate so the
     * rebuilt list is the same playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio543589_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.key = "Audio543589"
                + "/playlist_100";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // No tracks are added here. This empty fallback is registered as pending before the
        // service starts, so the manager has a playlist carrying the current modes to work from.
        Playlist fallbackPlaylist = expander.build();
        Audio543589_PlaylistManager.setCurrentPlaylist(fallbackPlaylist);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543589_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543589_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543589_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543589_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent in the
        // download action, so all of them work on one stored list.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
                "Audio543589_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Stopped again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name. The playlist itself is passed through the manager's
     * static pending slot, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.action.SAVE", null, this,
                Audio543589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
                "Audio543589_playlist.json");
        // Called from onStop for expandable lists and after each PLAYLIST_LOADED broadcast.
        Audio543589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service, a loaded list is not handed over here. It reaches the service
        // later, when onServiceConnected finds the service empty or holding the same playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Callers assign the new list to playlist before calling, so this compares the
            // service's list with the new one, and a list isIdentical accepts needs no index
            // carried over. A service holding a different playlist makes the method return,
            // leaving the service as it was.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's index is kept only if it still points at the item actually
                // playing. Otherwise the playing item is looked up in the new list, first as an
                // item and then by uri. Example: the playing uri moved from index 4 to index 2
                // after a refresh, so index 2 is used.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // An index that was not found (-1) leaves the new playlist's own current index
                // untouched.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The playback state is copied so the replacement list reports the same Playing,
            // Paused or Stopped state as the one it replaces.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service held no playlist, so a bound service receives the new list
        // unless it was busy with another playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The adapter is created once; later calls only swap its playlist so the RecyclerView keeps
     * its scroll state before restoreListPosition runs.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as the two listener interfaces it
            // implements, so row clicks and context menus come back to onItemClick and
            // onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio543589));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // A pending autoplay starts only if the service is stopped, or paused on a different
        // playlist, so an ongoing playback is never interrupted. The pending flags are cleared
        // whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist));
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                playOnStartPending = false;
            } else if (playOnStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist));
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                playOnStartPending = false;
            }
        }
    }

    /**
     * The current index is set before the item lookup, so an index with no adapter item still
     * moves the playlist cursor even though nothing is played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item == null)
            return;

        if (audioService != null) {
            // The service gets this activity's list before the start intent, so the TRACK_INDEX
            // extra refers to a position in that same list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Playback is requested through a start intent carrying the track index, not a direct
            // call. Setting trackTitleView to null makes the next refreshPlaybackUi write the new
            // track's title.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);
            trackTitleView = null;

            // A play before the service is bound also binds it. bindRequested stops onStart from
            // issuing a second bind while this one is pending.
            if (!serviceBound) {
                bindRequested = true;
                // Binding does not deliver the intent again; startService above has already sent
                // the play request. The connection callback then adopts or hands over the list.
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the controls are redrawn at once. With trackTitleView just
                // cleared, the title is rewritten from the service if it is prepared.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can be restored later. The
     * view is looked up lazily and cached, and setting trackTitleView to null forces a fresh
     * lookup on the next call.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time label. This cached view is also the one the paused
     * blink shows and hides.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The pause button is shown only when the service is playing this playlist. Play and pause are
     * always opposite in visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: the service is playing another playlist and isPlaying is true. The combined
        // flag is false, so this screen shows play rather than pause.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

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
     * A single Toast is reused, so quick successive messages replace each other rather than queue.
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        // The Toast is created lazily with empty text and then reused, with its text replaced
        // before each show.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * False for a null uri, so a null stream uri always skips the status fetch.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        // Example: after a failed fetch for uri U, lastInvalidHtml is U, so U gives false and any
        // other non-null uri gives true.
        return (uri != null && uri.equals(lastInvalidHtml) == false);
    }

    // Get SharedPreferences instance that will hold audio property values.
    private SharedPreferences getPrefs() {
        // The file name is fixed rather than derived from this class, so any code reading the same
        // file sees the modes stored here.
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The request code and index are stored first because the rationale dialog and the permission
     * callback arrive later without them. Codes 1, 2 and 3 mean ringtone, notification and alarm,
     * matching the context-menu group ids.
     */
    private void requestSoundPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Only WRITE_EXTERNAL_STORAGE is checked here. The write-settings grant is handled
        // beforehand by onContextItemSelected and onActivityResult.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only a denied permission leads to a prompt. When it is already granted the sound is set
        // at once and the pending values are cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio543589.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears at once. The pending values then
                // wait for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio543589.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing, but the pending values are still cleared below.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen with request code 50. onActivityResult
     * picks up the stored code and index and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system page grants the write-settings permission but returns
                                // no result this class inspects. onActivityResult asks
                                // canWriteSettings again instead.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                Audio543589.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // True unless the device reports no phone radio.
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a definite
        // PHONE_TYPE_NONE blocks ringtones.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                // Example: an unknown type 5 throws with the message "Invalid type: 5".
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Gives "audio_event". The lint suppression accepts toLowerCase running in the default locale.
     */
    @SuppressLint("DefaultLocale")
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Checks run in order and each failure shows its own message: storage mounted, playlist
     * present, valid index, not a live stream, and telephony present for ringtones. The copy is
     * done by SetRingtoneService, which receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // isValidIndex guards getItem. A pending index of -1 therefore ends with the
        // could-not-get-item message rather than an exception.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Notification and alarm sounds are still allowed without telephony.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver, which
        // onStart registers.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to the main-thread
     * handler. The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {
        // Task and item are cleared before the post. A cancel of dialog 3 in the meantime finds no
        // task and leaves the pending dialog work alone.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String EOL = System.getProperty("line.separator");

                    // A result counts as usable only if it is not null and is a different object
                    // from TrackMetadata2.empty(). With a song title, the dialog title becomes the
                    // item title, a blank line, then the song title.
                    if (result != null && result != TrackMetadata2.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL
                                    + EOL
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online label. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status
                                + EOL
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + EOL
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + EOL
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + EOL
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank on this path, so dialog 2 shows at most the
                    // title, the stream status and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label records whether the uri differed from the stored failing uri at
                    // the moment the dialog is shown.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isDifferentFromLastHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the current playback, off the UI
     * thread. The activity field must be set before execute. The result is a Boolean telling
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
        /**
         * Set by whoever creates the task. doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio543589 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the run takes
                // effect on the next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service is asked once per run whether it plays this playlist. Each row
                    // is compared with the current item fetched at the same time.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item, so no row matches it.
                    AudioItem currentItem = (isPlayingThisPlaylist == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Entries unknown to the cache service are left alone. For such a row,
                        // only the now-playing status below may still be written.
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // An entry marked cached whose file is gone is unmarked. With caching
                            // disabled fileExists stays false, so every cached entry is unmarked.
                            if (cacheItem.cached == true) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued entries start downloading only when prefetch is on and the
                            // item is downloadable and not a live stream.
                            if (prefetchEnabled == true && itemState == CacheItem.CacheState.QUEUED) {
                                // Example: with prefetch on, a QUEUED row whose item is
                                // downloadable and not live is enqueued again on every run while
                                // it stays QUEUED.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // current item of this playlist is set back to STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. It is written on every pass.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. Entries in no other
                    // state are skipped without counting as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.cached == true) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    // An entry whose cached file still exists needs no change and
                                    // is skipped without setting changed.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // The result is the autoboxed changed flag from doInBackground. A cancelled task does
            // not touch the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the row position. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all, so a row that no longer has a track
        // offers no actions.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The info entry is added only when the row has an item; otherwise the header falls
            // back to the generic menu title.
            menu.setHeaderTitle(item.title);
            menu.add(
                    6,
                    position,
                    0,
                    com.mivorio.dev712412.app984435.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setTrackAsSound.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(
                    1,
                    position,
                    0,
                    com.mivorio.dev712412.app984435.R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(
                    2,
                    position,
                    0,
                    com.mivorio.dev712412.app984435.R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(
                    3,
                    position,
                    0,
                    com.mivorio.dev712412.app984435.R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(
                    4,
                    position,
                    0,
                    com.mivorio.dev712412.app984435.R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored, and any other position goes to playTrack, which itself
     * ignores rows without an adapter item. Every accepted click logs one Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getString(com.mivorio.dev712412.app984435.R.string.Audio543589_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543589");
    }

    /**
     * The item id carries the row position, and -1 means the item is not a playlist action.
     * Setting menuItem to null marks an action as handled, so only unmatched groups fall through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        Intent intent = null;
        AudioItem item;

        switch (groupId) {
            case 1: // ringtone
                // Each option flag is checked again here, so hiding an entry also disables its
                // action, and the item is consumed either way. Without the write-settings grant,
                // that grant is requested first.
                if (showRingtoneOption) {
                    // Without the write-settings grant, that grant is requested first and the
                    // storage permission step follows from onActivityResult.
                    if (canWriteSettings() == true) {
                        requestSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                menuItem = null;
                break;
            case 2: // notification sound
                if (showNotificationOption) {
                    if (canWriteSettings() == true) {
                        requestSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                menuItem = null;
                break;
            case 3: // alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings() == true) {
                        requestSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                menuItem = null;
                break;
            case 4: // share
                if (showShareOption) {
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        LabelResolver.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                menuItem = null;
                break;
            case 6: // track info
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        trackInfoItem = item;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog for id 3
                        // then starts the lookup for trackInfoItem.
                        showDialog(3);
                    }
                }

                menuItem = null;
                break;
            case 11: // download and play
                if (playlist == null) {
                    menuItem = null;
                    break;
                }

                // Rows that are missing, not downloadable or live streams are ignored without any
                // message, here and in the plain download case.
                item = playlist.getItem(trackIndex);

                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    menuItem = null;
                    break;
                }

                // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
                // with equal intents and the same request code would otherwise be reused, letting
                // one download's autoplay replace another's.
                int alarmRequestCode = IdGenerator.next();

                Playlist localPlaylist = playlist;
                String title2 = item.title;

                PendingIntent autoPlayIntentObj = null;

                // The autoplay intent targets AudioService with the PLAY action and names the
                // track by its index, together with this playlist's id and the manager prefix.
                Intent autoPlayServiceIntent = new Intent(
                        "com.mivorio.dev712412.app984435.audio.action.PLAY", null, this,
                        AudioService.class);
                autoPlayServiceIntent.putExtra(
                        "com.mivorio.dev712412.app984435.extra.TRACK_INDEX",
                        trackIndex);
                // Player type 0, the same value onStart and the play button send.
                autoPlayServiceIntent.putExtra(
                        "com.mivorio.dev712412.app984435.extra.PLAYER_TYPE",
                        0);
                if (localPlaylist != null)
                    autoPlayServiceIntent.putExtra(
                            "com.mivorio.dev712412.app984435.extra.PLAYLIST_ID",
                            localPlaylist.id);
                autoPlayServiceIntent
                        .putExtra(
                                "com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543589_PlaylistManager
                                        .getPrefix()
                        );

                // A null or empty title adds no TITLE extra.
                if (title2 != null && !title2.isEmpty()) {
                    autoPlayServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE",
                            title2);
                }

                // The playlist load request is embedded as a second PendingIntent, so the service
                // can reload this playlist before playing the downloaded track.
                Intent loadPlaylistIntent = Audio543589_PlaylistManager
                        .createLoadIntent(
                                this, "Audio543589_playlist.json"
                        );

                PendingIntent loadPlaylistIntentObj =
                        PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadPlaylistIntent,
                                0
                        );

                autoPlayServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                        loadPlaylistIntentObj);

                autoPlayIntentObj = PendingIntent.getService(this,
                        alarmRequestCode, autoPlayServiceIntent, 0);

                if (autoPlayIntentObj == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    menuItem = null;
                    break;
                }

                // A bound cache service is called directly. Otherwise the same download and
                // autoplay request is sent as a start intent.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, autoPlayIntentObj);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoPlayIntentObj);
                    startService(intent);
                }

                menuItem = null;

                getEventKey();
                getString(com.mivorio.dev712412.app984435.R.string.Audio543589_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543589");
                break;
            case 12: // download
                if (playlist == null) {
                    menuItem = null;
                    break;
                }

                item = playlist.getItem(trackIndex);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    menuItem = null;
                    break;
                }

                // Without a bound cache service, the download is requested by a start intent with
                // autoplay off. With one, it is only queued.
                if (audioCacheService == null) {
                    intent = new Intent(
                            "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.enqueueDownload(item.uri);
                }

                menuItem = null;
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null) {
                    menuItem = null;
                    break;
                }

                item = playlist.getItem(trackIndex);
                if (item == null) {
                    menuItem = null;
                    break;
                }

                audioCacheService.cancelDownload(item.uri);

                menuItem = null;
                break;
            case 14:
            case 15: // play
                // Groups 14 and 15 both play the row through playTrack and log a Play event.
                playTrack(trackIndex);
                menuItem = null;

                getEventKey();
                getString(com.mivorio.dev712412.app984435.R.string.Audio543589_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543589");
                break;
            case 16: // pause
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing. For any other row they do nothing, but the item is still consumed.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                menuItem = null;
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                menuItem = null;
                break;
            case 18: // reset
                // Reset needs the audio service even for rows it is not playing. Without a bound
                // audio service nothing is reset.
                if (audioService != null && playlist != null) {
                    boolean resetNeeded = false;

                    // Resetting the current track of this playlist also seeks the service to 0.
                    // For any other track only the saved cache position is cleared. The list is
                    // redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }

                        resetNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        resetNeeded = true;
                    }

                    if (resetNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                menuItem = null;
                break;
            case 19: // delete
                if (playlist == null) {
                    menuItem = null;
                    break;
                }

                item = playlist.getItem(trackIndex);
                if (item == null) {
                    menuItem = null;
                    break;
                }

                // Deletion goes through the bound cache service when present, otherwise through a
                // DELETE start intent carrying the uri.
                if (audioCacheService == null) {
                    intent = new Intent(
                            "com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI",
                            item.uri);
                    startService(intent);
                } else {
                    audioCacheService.deleteItem(item.uri);
                }

                menuItem = null;
                break;
            default:
                break;
        }

        if (menuItem != null)
            return super.onContextItemSelected(menuItem);

        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio543589_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no toolbar color was given, so the controls keep their background. statusBarColor
     * goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void applyColors(int toolbarColor,
                                   int statusBarColor) {
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Loads the banner into contentAdLayout as onCreate does, after the superclass has done its
     * own loading.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code of the write-settings screen. Once the grant is present, the
            // stored action resumes at the storage permission step; otherwise the pending values
            // are cleared.
            case 50:
                if (canWriteSettings() == true) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every result, request code 50 included, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId;

        if (view == null) {
            return;
        }

        viewId = view.getId();
        // Play hands our playlist to the service and resumes from the playlist's current index, or
        // 0 when there is no playlist.
        if (viewId == R.id.play) {
            // Play does nothing until the service is bound. Once bound, this activity's list
            // replaces whatever the service held.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The index is passed as is, so -1 reaches the service when the playlist has no
                // current track.
                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventKey();
                getString(com.mivorio.dev712412.app984435.R.string.Audio543589_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543589");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is not playing this playlist, prev and next only move the local
            // cursor and redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                // A service playing this playlist moves itself, and its broadcasts then update the
                // controls.
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Tapping toggles between two modes: SEQUENTIAL turns shuffle on, and any other mode
            // turns it off.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries, so they also reach the superclass after the
        // mode is set. The repeat entries count as handled only when a playlist exists.
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            // This entry always answers with the no-current-track toast and does not move the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, unless it is the "no track" placeholder, and
            // appends the uri for web links. With nothing loaded, the playlist's current item is
            // described instead.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // The uri of a remote current item is appended even when the title part was
                    // skipped, so the share text can be the uri alone.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0)
                                text += " ";

                            text += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described,
                    // provided the playlist has a current index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            LabelResolver.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshTrackList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getString(com.mivorio.dev712412.app984435.R.string.Audio543589_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543589");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Stop is sent as a start intent, and the entry counts as handled even with no
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return (handled == true || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // The menu is inflated first, then items are pinned or removed according to the flags
        // before the superclass sees it.
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action shown, the item is pinned to the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed is started here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Checks the radio entry that matches the current mode. Any repeat mode other than
        // ALL_TRACKS or ONE_TRACK shows as off.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                item = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a later refresh or recreation can return to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field for registering the receivers in onStart and unregistering them in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543589_activity_title);

        // The controls are inflated from the stub first, so the button lookups below find the
        // inflated views.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            // If inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in the fields that updatePlayPauseButtons reuses; the other
        // controls are only wired to onClick.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so item updates do not relayout the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean creating = false;

        // restore state after recreation
        if (savedInstanceState != null) {
            // Saved values come back before the playlist is set up, so creating and
            // showingTrackInfo can choose the load age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            // A saved trackInfoItem means a track-info lookup was running. creating then makes the
            // playlist load below pass 0 instead of the one-day limit.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                creating = true;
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

            // The restored refresh flags let onCreateOptionsMenu keep the refresh item and restart
            // its spinner for a list still expanding.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so a recreation does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Setup playlist
        playOnStartPending = false;

        // A fresh load starts only when the playlist manager is idle. Expandable playlists load
        // asynchronously with a 86400000 ms (24 h) limit; fixed ones are built right away from the
        // resource arrays.
        if (Audio543589_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543589_track_types, R.array.Audio543589_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(creating == true || showingTrackInfo == true
                        ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built synchronously from the four arrays under the same
                // playlist key expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.key = "Audio543589"
                        + "/playlist_100";
                expander = expander.addTracks(this,
                        R.array.Audio543589_track_files,
                        R.array.Audio543589_track_titles,
                        R.array.Audio543589_track_descriptions,
                        R.array.Audio543589_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // refreshTrackList shows the list at once. No service is bound yet at this point,
                // so any autoplay waits for onServiceConnected.
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a recreation restores it from the saved state. An ongoing expansion shows the
            // refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543589_track_types, R.array.Audio543589_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio543589_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in displayRotation.
        WindowManager mgr = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the theme here; applyColors may later override them with explicit ones.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while a previous one is still connecting. The START
        // intent binds without naming a track.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start on the local broadcast manager and
        // unregistered in onStop. The null checks guard against double registration.
        if (audioServiceReceiver == null) {
            // The filter covers every action AudioServiceReceiver checks, with the default
            // category added.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the idle or current state before the service connection completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion; SAVED reloads the file if it is older than 24 hours.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio543589_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves on stop unless a save is already running, so two writes of the same file do not
        // overlap.
        if (playlistExpandable
                && !Audio543589_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker. Its loops stop at the next row check and
        // onPostExecute skips the redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart. A null trackTitleView also lets
        // refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshInProgress, so the flag saved in the instance
        // state reflects a stopped animation.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears this flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, and onCreate reads its presence
        // back as a reason to load without an age limit.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved even when null, so a recreated activity keeps skipping the same failing stream.
        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. Otherwise no value is
        // stored and restoration falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info strings are saved whether or not the dialog is open, so a dialog 2 restored
        // after recreation has its content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate "getting info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Managed dialogs are created once and reused until removeDialog. Later
                // showDialog(2) calls reuse this view, and only onPrepareDialog refreshes its
                // content.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog
                                // and the next onCreate stop treating the info as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // A ProgressDialog can be cancelled by default, which is what makes the cancel
                // listener below reachable.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup. removeDialog
                        // discards the dialog so it is created and prepared afresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden entirely
                // otherwise.
                if (showingTrackInfo == false || trackInfoView == null) {
                    break;
                }

                // A missing or empty title shows the track_has_no_title string instead of a blank
                // header.
                TextView textView = trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out.
                            // An earlier scrollTo would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }
            // Preparing dialog 3 starts the lookup, so every showDialog(3) begins a new fetch for
            // trackInfoItem.
            case 3: {
                final AudioItem item = trackInfoItem;

                // With no item, removal and toast are posted rather than done inline, so they
                // happen after the show in progress completes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio543589TrackInfoUnavailableRunnable(this));
                    }

                    Analytics
                            .trackEvent("Audio", "Show Track Info",
                                    "Error (AudioItem null)"
                            );
                    break;
                }

                if (item.type.isLiveStream()) {
                    // A stream whose status page failed before (lastInvalidHtml) is not fetched
                    // again; its basic info is shown at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        // trackInfoItem stays set while the fetch runs, so a recreation in that
                        // window still sees a pending lookup.
                        trackInfoItem = item;

                        // A status page that cannot be read is remembered in lastInvalidHtml.
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio543589TrackInfoDownloadListener(this, item));

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The empty result goes through showTrackInfo, which posts the work and
                        // shows only title and description.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                    break;
                }

                trackInfoItem = item;

                // The same callback object serves the asset path and the stream path; only the
                // task that feeds it differs.
                MetadataCallback tagListener = new Audio543589TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    trackInfoTask = task;

                    try {
                        String from = item.uri;

                        // assets may sit in the playlist's folder
                        if (playlist != null && playlist.folder != null
                                && !"".equals(playlist.folder)) {
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            from = playlist.folder + "/" + from;
                        }

                        AssetManager assetMgr = getAssets();

                        // openFd throws IOException when the asset cannot be opened, and the catch
                        // below turns that into the fallback display.
                        AssetFileDescriptor assetFD = assetMgr
                                .openFd(from);

                        task.execute(new AssetFileDescriptor[]{assetFD});
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        // Task and item are cleared before the fallback is posted, so a cancel of
                        // dialog 3 in between has nothing to cancel.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio543589TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    // Non-asset items are read from their uri by StreamInfoTask, which reports to
                    // the same callback.
                    StreamInfoTask task = new StreamInfoTask(tagListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback does not show dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The blink timer is stopped so it posts no more ticks for this activity.
        if (titleBlinker != null)
            titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Codes 1, 2 and 3 are the ones used by requestSoundPermission. The callback does not carry
     * the track index, so the stored pendingTrackIndex is used. The pending values are cleared for
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, since each request asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes belong to the superclass, and the pending values are cleared after them
            // as well.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only or absent storage is treated as unavailable.
     */
    static private boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Receives the service's local broadcasts registered in onStart and keeps the seek bar, the
     * times, the buttons and the title in step with playback of this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");

                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        // Preparing takes the title from the service directly rather than waiting
                        // for a NOW_PLAYING_TEXT_CHANGED broadcast.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws all controls through refreshPlaybackUi, which also
                        // starts the one-second position updates.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        resetTitleBlink();
                        break;

                    // Paused only swaps the buttons and starts the blink. The bar keeps its last
                    // position because the update chain stops once the service is no longer
                    // playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up when the field is null, as onStop leaves it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        // On stop the title is cleared, but the "no track" placeholder is left in
                        // place.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // A POSITION_CHANGED broadcast with no position extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder. A non-empty text arriving after
                // stop is replaced by "" so the title cleared on stop is kept.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // A null message is ignored. A non-null one is stored as statusText like any
                // title, so it stays up until a new broadcast or a play request replaces it.
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded list replaces playlist and is
     * synced to the service, a failed load triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;

            if ("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or is playing the one being replaced, and false when there is no
                // service.
                boolean isPlayingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingPlaylist = false;
                }

                // Modes are read before playlist changes. When no preferences exist, the fallback
                // then takes the old list's modes rather than the new file's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();

                // The new list comes from the manager's pending slot, the same one savePlaylist
                // and expandPlaylist fill. A null slot leaves everything unchanged.
                Playlist newPlaylist = Audio543589_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override the ones stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager. Expansion
                    // saves on its own via SAVE_AFTER_EXPANDING, so the EXPANDED branch does not
                    // call this.
                    savePlaylist();

                    // audioService is non-null here, because isPlayingPlaylist is false whenever
                    // there is no service.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded from file is rebuilt from the track
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same detection as in the LOADED branch, taken before the list is swapped.
                boolean isPlayingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist newPlaylist = Audio543589_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager provided no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.Audio543589.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh animation started by
                    // expandPlaylist.
                    playlistStatus = PlaylistStatus.valueOf(status);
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
}
