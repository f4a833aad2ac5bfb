/*
 * Drives a playlist screen that lists tracks, controls playback through a bound AudioService and
 * shows details for a chosen track. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio543620_PlaylistManager, whose broadcasts replace the local playlist
 * and hand it to the service. Playback state, position, title and error updates arrive as local
 * broadcasts while the activity is started; binding and receiver registration happen in onStart
 * and are undone in onStop. Shuffle and repeat modes are persisted in shared preferences and
 * copied onto both the local and the service playlist. Row context menus set ringtones after a
 * write-settings then storage-permission chain, manage cache downloads, and fetch track info
 * behind a progress dialog.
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
 * Acts as click listener for the transport buttons and as the adapter's callback for row clicks
 * and row context menus; row actions address tracks by their playlist index.
 */
public class Audio543620 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed-dialog ids: showing DLG_GETTING_TRACK_INFO makes onPrepareDialog start a metadata
     * fetch, and the fetch result later shows DLG_TRACK_INFO through showTrackInfo.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Local ringtone kinds, also used as permission request codes so onRequestPermissionsResult
     * knows which kind was asked for. They are mapped by hand to RingtoneManager constants because
     * the values differ: local TYPE_ALARM is 3 while RingtoneManager.TYPE_ALARM is 4.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * Context-menu group ids; onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected reads them back the same way.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DL_FG = 11;
    private static final int MENU_DL_BG = 12;
    private static final int MENU_ABORT_DL = 13;
    private static final int MENU_PLAY_ONLY = 14;
    private static final int MENU_PLAY_OR_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Request code for the system write-settings screen; 50 stays clear of the permission request
     * codes 1 to 3 taken from the TYPE_ constants.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown in the RecyclerView. After onServiceConnected it may be the very object the
     * service plays, so a change to its index or order is then seen by both.
     */
    private Playlist playlist;
    /**
     * When set and both playlist and service exist, the first track is played and the flag
     * cleared; onCreate starts it false.
     */
    private boolean playlistRefreshPending;
    /**
     * Whether the track arrays need expansion by the playlist manager; decides whether restart and
     * stop load, expand or save through that service, and survives rotation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Index handed to LabelResolver for the share text when neither the service nor the playlist
     * yields a label.
     */
    int selectedIndex = -1;
    /**
     * The two pending fields carry a ringtone request across the write-settings screen and the
     * permission dialogs; -1 in either means nothing is pending, and the outcomes of that flow
     * reset both to -1.
     */
    private int pendingItemIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * kept in the saved state so the scroll position is captured and the dialog is refilled after
     * rotation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; onPrepareDialog hides any section whose string is null or
     * empty. fillTrackInfo sets artist, album and year to empty, so after a fetch those three
     * sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; a non-null value in the
     * saved state makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * URI compared by isNewBad7Html; volatile, so a value written from any thread is visible to
     * the next comparison.
     */
    volatile String lastBad7Html;
    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Root of the inflated info dialog, used to fill its sections and to read the scroll position
     * when state is saved.
     */
    private View trackInfoView;
    private PendingAction pendingAction;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title may be replaced or cleared, and kept across rotation.
     */
    private String currentTrackName;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played once both
     * the playlist and the service are available, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which entries the row context menu offers and whether the share action is
     * pinned in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Single toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyThemeColors in onCreate replaces both from the toolbar
     * theme, and the mode icons use active for an enabled mode and inactive otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then, and it is kept across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh action, non-null only while needRefreshAction keeps it in the menu; expanding
     * and collapsing its action view is how the refresh spinner is shown and hidden.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private static boolean enabled = true;
    private boolean blinkVisible = false;
    private int backgroundColor;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks go through it
     * before touching dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Static, so one gate decides ad display for every instance of this screen.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * serviceBinding marks a bind in flight so onStart does not issue a second bindService before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Player binding: on connect it stores the service, refreshes the controls and reconciles the
     * service's playlist with the one shown here before any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service by reference and the result can be null; the steps
            // below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused session of this same list resumes the blinking elapsed time.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same list: adopt the service's instance so index, order and state are
                    // shared, and give it to the adapter. A different, non-empty service list is
                    // left alone and nothing is adopted.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch-time track wins over a pending refresh; both flags are cleared so the
                // play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            // Icons are drawn from the persisted modes, which take precedence over the playlist's
            // own fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cache binding: the service reference is used by downloads, deletes and isCachedFile;
            // while it is null those actions fall back to intents sent to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio543620_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAction = null;
        }
    };
    // toggles the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible; stopBlink makes
            // it visible again so it does not stay hidden once blinking stops.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Seek bar updater: each run copies the service position into the bar and the elapsed text,
     * and reposts itself one second later only while the service is playing, so the loop ends on
     * pause or stop and updateControls restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means no position; it still goes to setProgress, which clamps it to zero, and
                // the elapsed text is forced to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio543620.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Resolution order: the persisted preference, then the local playlist, then the service, then
     * SEQUENTIAL. Whenever preferences are available the stored value, default SEQUENTIAL, is
     * returned and the later fallbacks are not reached.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * SHUFFLE only retints the drawable already set; SEQUENTIAL and anything else reset to the
     * shuffle drawable in the inactive color. A missing button makes the call do nothing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, reshuffling when turning shuffle
     * on, then redraws the icon, persists the mode and optionally toasts. Turning shuffle off only
     * changes the mode field; no earlier order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled when there is no local list or its order differs
                // from the just-shuffled local one; when both are the same object the local
                // shuffle has already reordered it.
                final boolean shuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before getShuffleMode reads it back.
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same precedence as getShuffleMode: the preference (default OFF), then the local playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only by tint; ONE_TRACK switches to
     * the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        switch (mode) {
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Pushes the mode to the service first, then the local list, the icon, the preference and the
     * optional toast; with no service or playlist the mode is still persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * If the menu item exists the spinner starts at once; otherwise the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean scheduled = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            scheduled = true;
        }
        startProgressWhenReady = scheduled;
    }

    /**
     * Collapsing also drops a remembered request, so a menu created later does not start a spinner
     * that is no longer wanted.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service; the seek bar is looked up each time because
     * onStop drops it. When the service plays this list, range, position, times and title come
     * from the service and the progress loop starts; otherwise everything is reset to the no-track
     * state.
     */
    private void updateControls() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or no
                    // real title is shown; playTrack drops the cached view so the next call here
                    // refreshes the title.
                    if (trackTitleView == null || currentTrackName == null || currentTrackName.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        pos = 0;
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    pos = audioService.getDuration();
                    setTimeTotal(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop, which stops itself when the
                        // service stops playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only user drags act: they seek the service when this
                // list is active and update the elapsed text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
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
     * Publishes the playlist through the manager's static shared slot before starting the SAVE
     * request, since the intent itself carries only the file name.
     */
    private void saveSharedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.action.SAVE", null, this, Audio543620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543620_playlist.json");
        Audio543620_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the elapsed time visible after stopping, since the timer may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the elapsed text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Builds the share sentence: the title, then a parenthesised, comma-joined list of whichever
     * of artist, album and year are non-empty, then the URI for remote items. Example: title Song,
     * artist A, no album, year 1999 gives Song (A, 1999); with no title the URI alone is used, and
     * a null item gives an empty label inside listening_to.
     */
    private String listeningTo(AudioItem item) {
        String label = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text = text + ")";
                }
                // Remote items get a space and their URI appended after the title part.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                text = "";
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
            label = text;
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
     * outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.action.LOAD", null, this, Audio543620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543620_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog strings from the item and, when the fetch returned real metadata, adds the
     * stream's song title and a listener and bitrate summary. The check against
     * TrackMetadata2.empty() is by identity. Example: item title Radio and song title X give
     * Radio, a blank line, then X.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        final String newLine = System.getProperty("line.separator");
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // A non-zero status value selects the online status text.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by fetch callbacks; the work is posted to the main thread, where the progress dialog
     * is removed, the strings filled, the scroll offset reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is swapped and shown
     * again.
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

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only and every other state count as unavailable.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        boolean present = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            present = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            present = true;
        }
        return present;
    }

    /**
     * Pause shows only when playing is requested and this list is the service's; Play shows in
     * every other case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean showPause) {
        final boolean playing = showPause && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and plays the same playlist as this screen; most control
     * updates and all player broadcasts are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant; with
     * nothing stored the OFF default is used.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scroll position lives in this activity's private preferences, separate from the mode
     * preferences returned by getPrefs.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 from the layout manager, meaning no row is fully visible, is stored as 0. With a
     * playlist, its player state and current index are written beside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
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
     * Creates the adapter on first use or swaps the playlist into it, restores the scroll
     * position, then handles pending auto-play. Auto-play runs only when the service is stopped or
     * is paused on a different list, so a paused session of this list is left for the user to
     * resume; the flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543620));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Publishes a playlist built from an expander carrying only the key, modes and owner class
     * through the shared slot, then asks the manager to fill it from the four resource arrays and
     * save it afterwards; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543620_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543620/playlist_131";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio543620_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543620_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543620_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543620_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543620_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543620_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service's list is a different list from the new one, it returns without handing anything
     * over. Otherwise the new list's current index comes from the service's list or, when that
     * index does not point at the service's current item, is searched by item and then by URI.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isIdentical(playlist)) {
                    // service playlist is a different list
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currIndex = svcPlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // is not trusted; the search below starts again from -1.
                    if (currIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        currIndex = -1;
                        // find the service's current item in the new playlist, by item or by URI
                        final AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            currIndex = newPlaylist.indexOf(currItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        }
                    }
                    // An index that was not found is skipped, leaving the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // Copies the service's playback state onto the new list before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the index current, then has the service play it by intent; the adapter needs an item
     * at that index and the service must be bound, otherwise only the index changes. It binds
     * again if the connection was lost, or refreshes the controls directly.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets updateControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Records the text as currentTrackName even when the view cannot be found, so checks against
     * no_track follow what was last requested.
     */
    private void setTrackTitle(String text) {
        currentTrackName = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the elapsed-time view; the blink runnable and stopBlink skip a null
     * field, so blinking has no effect until a time has been set here once.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Mode preferences under a fixed file name; both the shuffle and the repeat keys live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Takes RingtoneManager constants, not the local TYPE_ values; anything else throws
     * IllegalArgumentException, so local TYPE_ALARM (3) must first be mapped to
     * RingtoneManager.TYPE_ALARM (4).
     */
    private String ringtoneLabel(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is requested; the first failure shows a long toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (!isStorageMounted()) {
            final String label = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            final String label = getString(R.string.unable_to_set_live_stream, ringtoneLabel(type));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Storage step of the ringtone flow: records the request, then asks for the storage permission
     * with the local type as request code, showing a rationale dialog first when the platform
     * suggests one; if already granted it sets the sound at once and clears the pending fields.
     */
    private void handleStoragePermission(int type, int value) {
        pendingRingtoneType = type;
        pendingItemIndex = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type becomes the request code so
                                // onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio543620.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case TYPE_RINGTONE:
                    setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or
     * outside cancels go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings step used when the app may not change system settings: OK opens the system
     * screen for this package, and onActivityResult continues with the storage step if the right
     * was granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * False when the cache service is unbound or the path is empty; otherwise the cache service
     * maps the name to a file path, and that file must exist.
     */
    private boolean isCachedFile(String path) {
        boolean result = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            if (new File(audioCacheService.getItemPath(path)).exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any non-null URI other than lastBad7Html, including every non-null URI while
     * lastBad7Html is null; decides whether a live stream's info is fetched or shown empty.
     */
    private boolean isNewBad7Html(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(lastBad7Html)) {
            result = true;
        }
        return result;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543620_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * -1 means derive the active color from the toolbar theme's text color; if that theme
     * attribute does not resolve, the field value stays. The inactive color starts as the active
     * one and becomes the theme's secondary color when the theme resolves. Transport buttons and
     * texts get the active color, the mode indicators the inactive one until their update methods
     * retint them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                final Context toolbarTheme = ThemeUtils.getThemedContext(this, attribute);
                textColor = ThemeUtils.getTextColor(toolbarTheme);
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            final Context toolbarTheme = ThemeUtils.getThemedContext(this, attribute);
            textColor = ThemeUtils.getSecondaryColor(toolbarTheme, activeColor);
            inactiveColor = textColor;
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText;
        trackText = findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }
        trackText = findViewById(R.id.time_current);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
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
        trackText = findViewById(R.id.time_total);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }
    }

    /**
     * -1 for the background leaves the control strip's color unchanged; the text color goes to
     * applyThemeColors with the same -1 convention.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Inflates the control strip, wires the buttons, restores saved state, then obtains the
     * playlist one of three ways: wait for the manager if it is already busy, load a saved
     * expanded list, or build one from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543620_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id instead of the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            final View controls = controlsStub.inflate();
            if (controls == null) {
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
        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout manager is kept in a field so the scroll position can be saved and restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean startingTrackInfo = false;
        if (savedInstanceState != null) {
            // Saved state restores the info dialog strings, the spinner and refresh-action flags
            // and the title; a saved pending item marks a fetch that was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            startingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackName = savedInstanceState.getString("StatusText");
            if (currentTrackName != null) {
                setTrackTitle(currentTrackName);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation after rotation does not
        // replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // When the manager is idle, expandable lists are loaded from the saved file up to a day
        // old (86400000 ms is 24 hours), or with age zero when track info was open or loading;
        // other lists are built synchronously below.
        if (!Audio543620_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543620_track_types, R.array.Audio543620_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startingTrackInfo ? 0 : 86400000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543620/playlist_131";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio543620_track_files, R.array.Audio543620_track_titles, R.array.Audio543620_track_descriptions, R.array.Audio543620_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built directly from the four resource arrays, so the adapter can show it before
                // any service connects.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Manager busy: its broadcast will deliver the playlist; only the refresh flag is set
            // on a fresh start, and the spinner shows while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543620_track_types, R.array.Audio543620_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543620_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action is enabled it is pinned to the action bar with its icon; otherwise
        // the item is removed.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept and remembered only when needRefreshAction is set; a spinner
        // requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the current modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int resourceId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(resourceId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(resourceId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and, with a playlist, its state and current index each time
        // the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from stopped with an expandable list: an EXPANDED status triggers a fresh
     * expansion and SAVED a load of the file up to a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio543620_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Keeps what the info flow and the refresh UI need after recreation; the dialog's scroll
     * offset is read from the live view only while the dialog is meant to be showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackName);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on each start; the bind below still passes 0 as its player
        // type extra.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start; the flags prevent a second bind while one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if not present; onStop
        // unregisters and nulls it so the next start registers a fresh one.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Controls are refreshed now and again when the player connection arrives.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels cache sync, unbinds both services, unregisters the receivers and drops cached views
     * so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio543620_PlaylistManager.isSavingOrExpanding(this)) {
                saveSharedPlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the views makes later setTrackTitle and updateControls calls find them again in
        // the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels a pending metadata fetch and the blink timer before release, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Transport buttons. Play hands this list to the service and starts its current track, index 0
     * if there is no list. Prev and Next go to the service when it plays this list and otherwise
     * move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio543620_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543620");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    /**
     * Menu actions; any item that leaves consumed false is passed on to the superclass, which
     * includes the two shuffle entries after they set the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            final String toastText = getString(R.string.no_current_track);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (itemId == R.id.refresh) {
            // Saves the scroll position before expansion replaces the list.
            saveListPosition();
            expandPlaylist();
            eventName();
            getString(R.string.Audio543620_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543620");
            Analytics.trackEvent("Audio", "Refresh", null);
            consumed = true;
        } else if (itemId == R.id.share) {
            // Share text priority: the service's now-playing text plus the URI of a remote current
            // item, then the playlist's current item, then a label from LabelResolver.
            String label = "";
            if (audioService != null && audioService.isPrepared()) {
                final String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, trackName);
                }
                final AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                label = listeningTo(playlist.getCurrentItem());
            }
            if (label.length() == 0) {
                label = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(shareIntent);
            consumed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries act only with a playlist; without one they are passed on to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Builds a row's context menu with the action as group id and the track index as item id.
     * Track info needs a non-null item and the ringtone entry also needs telephony; an invalid
     * index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes by group id to the action and uses the item id as the track index; an item id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        int index = item.getItemId();
        if (index != -1) {
            consumed = true;
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Each sound kind needs the write-settings right first, then the storage
                // permission.
                case MENU_RINGTONE:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            handleStoragePermission(TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettings(TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            handleStoragePermission(TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            handleStoragePermission(TYPE_ALARM, index);
                        } else {
                            requestWriteSettings(TYPE_ALARM, index);
                        }
                    }
                    break;
                case MENU_SHARE: {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String shareText = listeningTo(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                // Downloads in the foreground and plays when done: a PendingIntent to the player,
                // carrying index, playlist id, manager prefix, title and a nested PendingIntent to
                // reload the playlist file, goes to the cache service. Each PendingIntent gets a
                // fresh request code from IdGenerator so an earlier one with an equal intent is
                // not reused. Live streams and non-downloadable items are skipped.
                case MENU_DL_FG: {
                    if (playlist != null) {
                        final AudioItem indexedItem = playlist.getItem(index);
                        if (indexedItem != null && indexedItem.isDownloadable() && !indexedItem.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = indexedItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543620_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio543620_PlaylistManager.createLoadIntent(this, "Audio543620_playlist.json");
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(indexedItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Unbound cache service: the same request is sent by intent,
                                    // which starts the service.
                                    final Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", indexedItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                eventName();
                                getString(R.string.Audio543620_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio543620");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Background download without playback; queued directly when the cache service is
                // bound, sent by intent otherwise.
                case MENU_DL_BG: {
                    if (playlist != null) {
                        final AudioItem indexedItem = playlist.getItem(index);
                        if (indexedItem != null && indexedItem.isDownloadable() && !indexedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", indexedItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(indexedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; while it is unbound nothing happens.
                case MENU_ABORT_DL: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem indexedItem = playlist.getItem(index);
                        if (indexedItem != null) {
                            audioCacheService.cancelDownload(indexedItem.uri);
                        }
                    }
                    break;
                }
                case MENU_PLAY_ONLY:
                case MENU_PLAY_OR_STREAM: {
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio543620_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543620");
                    break;
                }
                // Pause and stop act only on the row that is current in the list the service is
                // playing.
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean trackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (trackSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean trackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (trackSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // On the playing row, seeks to the start; in either case with a bound cache the
                // item's stored size is set to 0, and the list is redrawn if anything was done.
                case MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean trackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (trackSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            trackSelected = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                trackSelected = true;
                            }
                        }
                        if (trackSelected) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy, directly through the bound service or by a DELETE
                // intent.
                case MENU_DELETE: {
                    if (playlist != null) {
                        final AudioItem indexedItem = playlist.getItem(index);
                        if (indexedItem != null) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", indexedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(indexedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getString(R.string.Audio543620_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio543620");
        }
    }

    /**
     * DLG_GETTING_TRACK_INFO is an indeterminate progress dialog; cancelling it cancels the fetch
     * and removes the dialog so it is rebuilt next time. DLG_TRACK_INFO inflates the info layout,
     * and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; without one the cancel just
                        // dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: fills the info dialog, or starts the metadata
     * fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // The five sections share one pattern: heading, divider and text are shown with
                // the value when it is non-empty, and all three are hidden otherwise. The title
                // always shows, falling back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View trackInfoHeading;
                    View trackInfoLine;
                    trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so it runs after the view has been
                            // laid out with the new text.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                // Live streams are queried with StreamInfoTask2 unless isNewBad7Html returns
                // false, in which case empty metadata is shown at once. Other items use
                // AssetInfoTask for assets and StreamInfoTask otherwise. A null pending item posts
                // the unavailable message instead.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBad7Html(item.uri)) {
                            pendingTrackItem = item;
                            final StreamInfoTask2 fetcher = new StreamInfoTask2(new Audio543620TrackInfoDownloadListener(this, item));
                            infoTask = fetcher;
                            fetcher.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final MetadataCallback listener = new Audio543620TrackInfoMetadataCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTrackInfoTask = new AssetInfoTask(listener);
                            infoTask = assetTrackInfoTask;
                            try {
                                String path = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // example: folder music and URI a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTrackInfoTask.execute(fd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio543620TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio543620TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Back from the write-settings screen: if the right is now granted, the pending request moves
     * on to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the local TYPE_ values set by handleStoragePermission; a granted first
     * result sets the matching sound for the pending index. The pending fields are cleared for
     * every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Player broadcasts are ignored unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise. Stopped zeroes the progress and clears a real title; Preparing shows
                // the service's title with Pause; Playing refreshes all controls; Paused shows
                // Play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (currentTrackName != null && !currentTrackName.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                }
                // Rows are redrawn after every state change so the adapter reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; it is null between
                // onStop and the next updateControls.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title was
                // shown, the title is cleared instead, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (currentTrackName != null && !currentTrackName.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Manager results. LOADED and EXPANDED replace the local playlist with the shared one, carry
     * over the persisted modes, sync it to the service and redraw; LOADED also saves it back and
     * refreshes the controls, EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service with the
                // list that was shown; a service with no list also counts.
                boolean serviceWillPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sharedPlaylist = Audio543620_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    saveSharedPlaylist();
                    if (serviceWillPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceWillPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sharedPlaylist = Audio543620_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceWillPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshing();
            } else if ("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.Audio543620.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
     * Reconciles the cache records of the playlist's items with the files on disk and with the
     * player state on a background thread, reporting whether any record changed. The loops stop
     * between items once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio543620 activity;
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            Boolean updated = Boolean.FALSE;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // get current settings
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem servicePlaylistCurrentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // iterate over current playlist
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean serviceCurrentItem = item.isSameAs(servicePlaylistCurrentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged cached whose file is gone, or with caching
                                // disabled, loses the flag. An unflagged DOWNLOADED record gains
                                // the flag if its file exists and is reset to NONE if not.
                                if (cacheItem.cached) {
                                    final boolean hasFile = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = Boolean.TRUE;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile = keepCached && activity.isCachedFile(cacheItem.fileName);
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = Boolean.TRUE;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are queued again; PLAYING or STREAMING records that are
                                // not the service's current item become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaying || !serviceCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = Boolean.TRUE;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player; a player that is neither playing nor paused leaves its
                            // record unchanged.
                            if (servicePlaying && serviceCurrentItem) {
                                // item is current
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setItemStatus(uri, state);
                                        updated = Boolean.TRUE;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setItemStatus(uri, state);
                                        updated = Boolean.TRUE;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    updated = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file reconciliation runs; continue skips unchanged
                    // records so they do not set updated.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    final boolean hasFile = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile = keepCached && activity.isCachedFile(cacheItem.fileName);
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updated = Boolean.TRUE;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
