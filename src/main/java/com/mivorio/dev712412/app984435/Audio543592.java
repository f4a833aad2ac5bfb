/*
 * Runs a screen that lists an audio playlist, plays its tracks through a bound AudioService and
 * manages offline copies through a bound AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks Audio543592_PlaylistManager to load or expand it; the result
 * comes back as a local broadcast to PlaylistManagerReceiver, which swaps it in and hands it to
 * the service. Both services are bound in onStart and unbound in onStop, and the receivers are
 * registered and dropped at the same points. Playback broadcasts from the service drive the seek
 * bar, time labels, title and play/pause buttons, but only while the service holds this screen's
 * playlist. Context menu actions start downloads, playback, track info lookups and ringtone
 * changes, and the ringtone path may first send the user through the write settings screen and a
 * storage permission request.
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

/**
 * Receives row clicks and context menu requests from PlaylistAdapter, and clicks from the control
 * bar buttons that onCreate wires up. The services are only usable between onStart and onStop, so
 * every method here checks audioService or cacheService for null before using them.
 */
public class Audio543592 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean sEnabled = true;
    /**
     * One gate shared by every instance of this screen; shouldShowAds asks it with the key "none"
     * each time ads are considered.
     */
    private static MivorioActivity.AdGate sLicenseChecker = new MivorioActivity.AdGate();

    /**
     * Reconciles the cache entry of every playlist item with the files on disk and, when an audio
     * service is bound, with live playback state. It runs off the UI thread and returns whether
     * any entry changed, so onPostExecute can redraw the list once. The activity field has to be
     * set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio543592 activity = null;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes a flag or status to the cache service; it becomes
            // the task's result and decides whether the list is redrawn.
            boolean dirty = false;
            // Both a playlist and a bound cache service are needed; when either is missing the
            // task does nothing and reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run so that every item in this pass is judged against the same
                // settings.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the pass also syncs playback statuses and
                // auto-downloads; without one it only checks cached files.
                if (activity.audioService != null)
                {
                    // sameTrack is true when the service holds this same playlist. Only then is
                    // the service's current item used for comparison; otherwise AudioItem.empty()
                    // is compared against, and the playback block further down also requires
                    // sameTrack, so no playing status is written for a playlist the service is not
                    // playing.
                    final boolean sameTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop also tests isCancelled on every item, so a cancel from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null slots in the playlist are skipped, and they leave dirty untouched.
                        if (item == null)
                        {
                            continue;
                        }
                        // Cache entries are keyed by the item's uri, so two items with the same
                        // uri share one entry.
                        final String key = item.uri;
                        final boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A flagged entry keeps its flag only if caching is on, a file name is
                            // recorded and that file exists. For example, with caching switched
                            // off the flag is cleared even though the file is still on disk.
                            if (cacheItem.cached)
                            {
                                boolean pinTrack = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (pinTrack)
                                {
                                    // getItemPath turns the stored file name into a full path, and
                                    // the file is then checked on disk rather than trusting the
                                    // entry.
                                    String audioPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(audioPath);
                                    pinTrack = file.exists();
                                }
                                if (!pinTrack)
                                {
                                    activity.cacheService.setItemFlag(key, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheTrack = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (cacheTrack)
                                {
                                    String audioPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(audioPath);
                                    cacheTrack = file.exists();
                                }
                                if (cacheTrack)
                                {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            // The state is read from the cacheItem fetched at the top of this
                            // iteration, before the flag and status writes above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Auto-download only queues remote items that are not live streams,
                            // since a live stream has no finite file to store.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                            {
                                if (!sameTrack || !currentTrack)
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // Only the service's current item gets a status from live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. When the service is
                        // stopped nothing is written here and the entry keeps what it had.
                        if (sameTrack && currentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service the pass only repeats the file checks; no
                    // auto-download is queued and no playback status is written.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String key = item.uri;
                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.cached)
                            {
                                boolean pinTrack = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (pinTrack)
                                {
                                    String audioPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(audioPath);
                                    pinTrack = file.exists();
                                }
                                if (!pinTrack)
                                {
                                    activity.cacheService.setItemFlag(key, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheTrack = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (cacheTrack)
                                {
                                    String audioPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(audioPath);
                                    cacheTrack = file.exists();
                                }
                                if (cacheTrack)
                                {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is boxed into the Object result and cast back to Boolean in
            // onPostExecute.
            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Relies on doInBackground always returning a Boolean.
            Boolean dirty = (Boolean) obj;

            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // list view is not set.
            if (!isCancelled() &&
                dirty &&
                activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the string "audio_event" from the lower-cased type name plus a suffix.
     */
    static private String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Remembered so the control bar colour set through applyColors is kept in a field after it is
     * applied.
     */
    private int controlsBackgroundColor;

    /**
     * A backgroundColor of -1 leaves the control bar background untouched. textColor is passed on
     * to applyThemeColors, where -1 means the toolbar theme's text colour is used instead.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Decided by the shared gate each time the base activity asks, using the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return sLicenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base class's ad loading first and then fills contentAdLayout with a banner;
     * onCreate loads a banner into the same layout directly.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio543592_activity_title);
    }

    /**
     * The first three codes are request codes for the storage permission and also the values kept
     * in pendingPermRequest, so onRequestPermissionsResult and ensureStoragePermission can map
     * each back to a ringtone type. Code 50 identifies the return from the write settings screen
     * in onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST_STORAGE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_STORAGE_PERMISSION = 2;
    private static final int SET_ALARM_REQUEST_STORAGE_PERMISSION = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; DIALOG_GET_TRACK_INFO
     * is the progress dialog shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each entry's item id is the playlist position, so the group id alone
     * tells onContextItemSelected which action was chosen.
     */
    private static final int CONTEXT_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP_ID = 6;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; used as the maximum playlist age
     * passed to loadPlaylist.
     */
    private static final long DAY_MILLIS = 86400000L;

    /**
     * Keys in the activity's own preferences file: saveListState writes all three, while
     * restoreListState reads back only the list index.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * A separate preferences file for the shuffle and repeat modes, read and written through
     * getSettingsPrefs.
     */
    private static final String SETTINGS_FILENAME = "com.mivorio.dev712412.app984435.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resources call for expansion by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onServiceConnected or refreshPlaylistView clears it after it runs.
     */
    private boolean pendingAutoPlay;
    /**
     * Set just before a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu expands it once the menu item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * The track info fields below are saved in onSaveInstanceState and read back in onCreate, so
     * an open track info dialog shows the same content after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The uri of the last live item whose info page lookup failed; isNewTrackInfoHtml compares
     * against it. Being volatile, a write made on any thread is seen by the UI thread's reads.
     */
    volatile String lastBad7Html;
    /**
     * The running info lookup, if any; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;

    // Item whose track info is being requested; cleared once the info is shown.
    AudioItem pendingTrackInfoItem;

    /**
     * The screen's playlist. It may be replaced by the service's instance when both are the same
     * playlist, or by the instance the playlist manager loads or expands.
     */
    private Playlist playlist;

    /**
     * Stays null until onCreateOptionsMenu runs with needRefresh set; the spinner helpers check it
     * before touching the action view.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to LabelResolver to build a fallback share message when no track
     * description is available.
     */
    int currentIndex = -1;

    /**
     * The ringtone request waiting on a permission step, and the playlist position it is for; -1
     * in both means nothing is pending. They survive the confirm dialog and the settings screen
     * and are reset on refusal, cancel or when the permission result arrives.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from preferences in every onStart.
     */
    private PlayerType themeMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colours; 0xdf in the alpha byte is 223 of 255, about 87 % opacity white.
     * applyThemeColors replaces both, and the shuffle and repeat icons choose between them by
     * mode.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection callback runs; bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Tracks whether cacheConnection is bound so onStart binds it once and onStop unbinds only
     * what was bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction cacheObserver;
    private CacheSyncTask cacheSyncTask;
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed, so it is tied to the main thread and everything
     * posted to it runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the text last shown as the track title; several methods compare it with the no_track
     * string to decide whether they may overwrite it.
     */
    private String currentStatusText;
    /**
     * The display rotation when onCreate ran.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed
     * once, either on service connection or when the playlist view is first filled.
     */
    private int autoPlayTrack = -1;

    /**
     * If the refresh item exists its action view is expanded now and nothing is left pending;
     * otherwise progressWhenReady is set so onCreateOptionsMenu expands it when the menu is built.
     */
    private void toggleRefreshProgress()
    {
        boolean doRefresh = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doRefresh = false;
        }
        progressWhenReady = doRefresh;
    }

    /**
     * Collapses the action view when the item exists and always drops any pending request, so a
     * later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call because onStop nulls the cached reference. Without
     * a service, or while the service plays another playlist, every control is reset to the idle
     * state; otherwise duration and position are copied from the service. Needs recyclerView to be
     * set, which onCreate does.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // The idle branch also redraws the rows so no row keeps showing a playing state.
        if (audioService == null || !isActivePlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime ("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            // The bar's maximum is the service duration, so progress values taken from getPosition
            // map straight onto it.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view is not yet cached, no text has been set, or
            // no_track is showing, so an error message or a broadcast stream title is not
            // overwritten. playTrack clears trackTitleView to force this replacement after a new
            // track starts.
            if (trackTitleView == null ||
                currentStatusText == null ||
                currentStatusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String str;
            // getPosition returns -1 when the position is unknown; the bar is then reset to 0 and
            // "0:00" is shown.
            int currentTime = audioService.getPosition();
            if (currentTime != -1)
            {
                seekBar.setProgress(currentTime);
                str = TimeFormatter.format(currentTime);
            }
            else
            {
                seekBar.setProgress(0);
                str = "0:00";
            }
            setCurrentTime(str);
            // The variable is reused for the duration, which falls back to "0:00" in the same way
            // when it is -1.
            currentTime = audioService.getDuration();
            if (currentTime != -1)
            {
                str = TimeFormatter.format(currentTime);
            }
            else
            {
                str = "0:00";
            }
            setTotalTime(str);
            if (audioService.isPlaying())
            {
                // Starts the one-second refresh loop; progressUpdater reschedules itself only
                // while the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // Only changes made by the user (flag true) seek, and only when the service plays this
        // playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int i, boolean flag)
            {
                if (flag && audioService != null)
                {
                    if (isActivePlaylist())
                    {
                        audioService.seekTo(i);
                    }
                    String s = TimeFormatter.format(i);
                    setCurrentTime(s);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        });
        // Runs only when a service exists and plays this playlist, because the idle branch
        // returned earlier.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * On connection the service instance is taken from the binder, the controls are refreshed, the
     * title blinks if playback is paused, the playlist is shared with the service, any pending
     * autoplay runs and the shuffle and repeat icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The binder hands over the service through serviceRef; the result can be null, so the
            // later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null &&
                isActivePlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                // Hand the playlist to the service unless it already holds one; adopt the service's copy if it is the same.
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service holding no playlist, or an empty one, receives this screen's playlist
                // with autoplay off, so binding alone does not start playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and one player state, and
                    // the adapter is pointed at it too.
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }
                // A track from the launching intent wins over pendingAutoPlay; both are cleared
                // after use so neither plays again on a later reconnection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are redrawn from the stored modes because the service may have changed them
            // while the screen was not bound.
            final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            updateShuffleIcon(shuffleMode);
            final Playlist.RepeatMode repeatMode = currentRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service is told which shared cache file to use before this screen's own cache file
     * is merged into it, so the merge lands in the shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The service reference is used without a null check, so the binder is expected to
            // hold a live instance.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543592_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Despite the field's name, each tick flips the current time label between visible and
     * invisible; it runs while playback is paused, and stopTitleBlink leaves the label visible.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label once a second. The loop ends when
     * the service stops playing, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }
            int currentTime = audioService.getPosition();
            if (currentTime != -1)
            {
                seekBar.setProgress(currentTime);
                String str = TimeFormatter.format(currentTime);
                setCurrentTime(str);
            }
            else
            {
                seekBar.setProgress(currentTime);
                String str = "0:00";
                setCurrentTime(str);
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Negative positions, such as -1, are ignored. Each accepted click plays the row and records
     * one analytics event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio543592_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543592");
    }

    /**
     * The label is looked up on first use and cached; when the layout has no such view the call
     * does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist. For example,
     * while the service plays another screen's playlist the play button stays visible here even
     * though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean usePause = isPlaying && isActivePlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * currentStatusText is updated even when the view cannot be found, so the saved instance state
     * still carries the latest title.
     */
    private void setTrackTitle(String title)
    {
        currentStatusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals the last one whose info
     * page failed to load.
     */
    private boolean isNewTrackInfoHtml(String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Moves the playlist to the index, then reads the item through the adapter; if no item exists
     * there, nothing is sent. The service receives the playlist and a play intent carrying the
     * index, and the title view is dropped so the next updateControls rewrites the title from the
     * service. Needs recyclerView to be set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(index);
        }
        // Returns after the index has already been moved, so the playlist's current index changes
        // even when nothing plays.
        if (audioItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);
            // With trackTitleView null, updateControls treats the title as not yet set and shows
            // the service's now playing text.
            trackTitleView = null;
            // When not yet bound, binding with the same intent follows the start; the connection
            // callback then refreshes the controls, so updateControls runs here only when already
            // bound.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Leaves the label visible on stop, so a blink that was on its hidden phase does not leave the
     * time missing.
     */
    private void stopTitleBlink()
    {
        if (titleBlinkTimer != null && currentTimeView != null)
        {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinkTimer != null)
        {
            titleBlinkTimer.start();
        }
    }

    /**
     * Resets the bar and label without changing the maximum; used when the service reports
     * Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * An accentColor of -1 takes the toolbar theme's text colour; any other value is used as
     * given. The inactive colour is the theme's secondary colour derived from the active one, or
     * the active colour itself when no toolbar theme resolves. The active colour goes to the
     * buttons and text, the inactive colour to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            final int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }
        else
        {
            activeIconColor = accentColor;
        }
        // Starts equal to the active colour so it still has a value when the toolbar theme
        // attribute does not resolve.
        inactiveIconColor = activeIconColor;
        final int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), activeIconColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // These indicator colours are overwritten by updateShuffleIcon and updateRepeatIcon
        // whenever a mode is active.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Handles the return from the write settings screen. If writing is now allowed and a ringtone
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped. The base handler always runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            final boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                if (pendingPermRequest != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermission(pendingPermRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it to the JSON file afterwards. The manager's current playlist is set first to a fresh
     * playlist built from the expander, carrying the stored shuffle and repeat modes, and then the
     * service is started. The refresh spinner shows until PlaylistManagerReceiver gets the
     * expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio543592_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key string that onCreate gives to the playlist it builds directly.
        expander.key = "Audio543592/playlist_103";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio543592_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543592_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543592_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543592_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543592_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543592_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar clicks. Play, pause and stop go to the audio service as start
     * intents; prev and next go to the service only while it plays this playlist, and otherwise
     * just move the local index and redraw. Shuffle toggles between two modes and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                // The player type extra is 0, the same value onStart sends when binding.
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio543592_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543592");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isActivePlaylist())
            {
                final String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Only the local index moves; nothing plays, and the redraw shows the new current
                // row.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isActivePlaylist())
            {
                final String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so one click from it turns shuffle off.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each click advances one step, for example OFF → ONE_TRACK, and the new mode's
            // message is shown as a toast.
            final Playlist.RepeatMode mode = currentRepeatMode();
            switch (mode)
            {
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

    /**
     * Builds the row menu only for a valid position. Every entry uses the position as its item id
     * so onContextItemSelected can find the track again; the track info entry needs a non-null
     * item, and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneHardware())
            {
                menu.add(CONTEXT_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id names the action; an id of -1 goes
     * straight to the base class. Ringtone, notification and alarm entries first make sure system
     * settings may be written, then pass through the storage permission step before
     * SetRingtoneService is started. Groups 11 to 19 cover cache and playback actions, and any
     * other group is handed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean done = true;
        boolean logPlay = false;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case CONTEXT_RINGTONE_GROUP_ID:
                if (ringtoneMenuEnabled)
                {
                    // Writing system settings comes first; without it the user is sent to the
                    // settings screen, and onActivityResult continues to the storage step when
                    // they return.
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_RINGTONE_REQUEST_STORAGE_PERMISSION, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_RINGTONE_REQUEST_STORAGE_PERMISSION, index);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_STORAGE_PERMISSION, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_STORAGE_PERMISSION, index);
                    }
                }
                break;

            case CONTEXT_ALARM_GROUP_ID:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_ALARM_REQUEST_STORAGE_PERMISSION, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_ALARM_REQUEST_STORAGE_PERMISSION, index);
                    }
                }
                break;

            case CONTEXT_SHARE_GROUP_ID:
                if (shareMenuEnabled)
                {
                    final int res;
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The description is wrapped in the listening_to string; the label
                            // fallback applies only when that result is empty.
                            String message = buildTrackDescription(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            res = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        res = R.string.error_no_playlist;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_TRACK_INFO_GROUP_ID:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The pending item is stored before showDialog, because onPrepareDialog
                        // reads it to choose and start the lookup task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                switch (groupId)
                {
                    // Builds a play intent for the AudioService with the index, player type,
                    // playlist id, the playlist manager's preferences name, the title when
                    // present, and a PendingIntent that loads the saved playlist. That play intent
                    // is wrapped in a PendingIntent and handed to the cache service for playing
                    // once the download ends, directly when bound or through a DOWNLOAD intent
                    // otherwise.
                    case 11: // download to cache, then play
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the play and load PendingIntents are kept apart by the system
                                // rather than one replacing the other.
                                final int requestId = IdGenerator.next();
                                Playlist sourcePlaylist = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY",
                                    null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                                if (sourcePlaylist != null)
                                {
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID",
                                        sourcePlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio543592_PlaylistManager.getPreferencesName());
                                // The title extra is added only for a non-empty title.
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio543592_PlaylistManager.createLoadIntent(
                                    this, "Audio543592_playlist.json");
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                                if (playIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true, playIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                            "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    // Counts as a play for analytics even though playback only
                                    // starts after the download.
                                    logPlay = true;
                                }
                                else
                                {
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Only queues the download; without a bound cache service a DOWNLOAD intent
                    // with autoplay false is sent instead.
                    case 12: // download to cache
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent =
                                        new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a bound cache service; unlike downloading, no intent is
                    // sent when it is not bound.
                    case 13: // cancel download
                        if (playlist != null)
                        {
                            if (cacheService != null)
                            {
                                final AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Groups 14 and 15 both start playback of the row.
                    case 14:
                    case 15: // play
                        playTrack(index);
                        logPlay = true;
                        break;

                    case 16: // pause
                        if (audioService != null && playlist != null)
                        {
                            // Acts only when the row is the service's current item in this same
                            // playlist, so pausing another row does nothing.
                            final boolean canAct = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (canAct)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17: // stop
                        if (audioService != null && playlist != null)
                        {
                            final boolean canAct = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (canAct)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // For the service's current item the playback position goes back to 0 and,
                    // when the cache is bound, the cached size is set to 0. For any other row only
                    // the cached size is reset, and that needs the cache service. The list is
                    // redrawn when either happened.
                    case 18: // reset
                        if (audioService != null && playlist != null)
                        {
                            boolean canAct = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(playlist.getItemUri(index), 0);
                                }
                                canAct = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                                canAct = true;
                            }
                            if (canAct)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19: // delete from cache
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent =
                                        new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        done = false;
                        break;
                }
        }
        if (!done)
        {
            return super.onContextItemSelected(item);
        }
        // One analytics event is sent per play action, after the menu work is done.
        if (logPlay)
        {
            getEventName();
            getString(R.string.Audio543592_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio543592");
        }
        return true;
    }

    /**
     * The control bar is inflated from its stub and its buttons wired before the list is set up,
     * and saved state is read before the playlist source is chosen. The playlist then comes
     * straight from resource arrays, or from the playlist manager through a later broadcast.
     * onStart, not onCreate, binds the services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio543592_activity_title);
        // The stub is filled with the music_controls layout. Setting the inflated id to -1
        // (View.NO_ID) lets the inflated layout keep its own id instead of taking the stub's.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view, since it is used here without a
        // null check. setHasFixedSize tells the list its size does not follow the adapter's
        // content.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was destroyed forces a fresh playlist
            // load below.
            restoreTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentStatusText = savedInstanceState.getString("StatusText");
            if (currentStatusText != null)
            {
                // The title is restored at once so the screen does not show an empty title until
                // the service reports again.
                setTrackTitle(currentStatusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent activityIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (activityIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading or expanding, the playlist is either loaded
        // through it (expandable tracks) or built right here from the four resource arrays.
        if (!Audio543592_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543592_track_types,
                    R.array.Audio543592_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is 0 when track info was showing or being fetched, and otherwise
                // one day, 86,400,000 ms.
                final long maxAgeMillisecs = (showingTrackInfo || restoreTrackInfo ? 0 : DAY_MILLIS);
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543592/playlist_103";
                expander = expander.addTracks(this,
                    R.array.Audio543592_track_files,
                    R.array.Audio543592_track_titles,
                    R.array.Audio543592_track_descriptions,
                    R.array.Audio543592_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, expandability is worked out again only on a fresh start,
            // the spinner is requested if an expansion is running, and the playlist arrives later
            // by broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543592_track_types,
                        R.array.Audio543592_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio543592_PlaylistManager.isExpanding(this))
            {
                toggleRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Shows the share item as an always-visible action with its icon, or removes it. The refresh
     * item is kept only when needRefresh is set, and a spinner requested before the menu existed
     * is expanded now; otherwise the refresh item is removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                toggleRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The progress dialog's cancel stops the lookup, clears the pending item and removes the
     * dialog so the next request builds it again. The track info dialog inflates its own view, and
     * both OK and cancel clear showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels a running lookup and stops the blink timer before the base class tears the activity
     * down; the service reference is dropped too.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        titleBlinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items and returns true when one is fully handled. Refresh saves the
     * list position and then starts an expansion. Share builds a message from the playing track,
     * from the playlist's current item, or from a label fallback. The shuffle entries set the mode
     * and then leave done false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean done = true;
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543592_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543592");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    done = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    done = false;
                }
                break;

            case R.id.share:
                {
                    String message = "";
                    // A prepared service supplies the now playing text; the uri is appended only
                    // for a remote item, for example giving "<listening text> <uri>".
                    if (audioService != null && audioService.isPrepared())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (message.length() > 0) message = message + ' ';
                            message = message + currentItem.uri;
                        }
                    }
                    else if (playlist != null &&
                            playlist.getCurrentIndex() != -1)
                    {
                        message = buildTrackDescription(playlist.getCurrentItem());
                    }
                    if (message.length() == 0)
                    {
                        message = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                done = false;
                break;

            case R.id.shuffle_mode_on:
                {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                done = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                done = false;
                break;
        }
        if (done)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Starts the lookup when the progress dialog is about to show. Live items use StreamInfoTask2,
     * other non-asset items StreamInfoTask on their uri, and asset items AssetInfoTask on an
     * opened asset file; the result reaches showTrackInfo through the callback objects. When no
     * item is pending, an error runnable is posted instead. The track info dialog is filled from
     * the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    // For live items, a uri equal to lastBad7Html skips the lookup and shows empty
                    // info. Otherwise StreamInfoTask2 runs, and a page that fails stores its uri in
                    // lastBad7Html.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackInfoHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            final StreamInfoTask2 task = new StreamInfoTask2(new Audio543592TrackInfoDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        MetadataCallback callback = new Audio543592TrackInfoMetadataCallback(this, item);
                        if (!item.isAsset())
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                        else
                        {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String fileName = item.uri;
                                // The playlist folder, when set, is put before the asset name; for
                                // example folder "music" and uri "a.mp3" give "music/a.mp3", and
                                // an empty folder leaves the uri unchanged.
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor file = getAssets().openFd(fileName);
                                task.execute(file);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio543592TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed and a toast shown. Both
                    // are posted so they run after the current showDialog call returns.
                    if (handler != null)
                    {
                        handler.post(new Audio543592TrackInfoToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            case DIALOG_TRACK_INFO:
                // Each section's heading, line and text are shown only when its field is non-empty
                // and hidden otherwise; a missing title is replaced by the no-title string.
                if (showingTrackInfo &&
                    trackInfoView != null)
                {
                    TextView textView = null;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        final CharSequence title =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog's view has been laid
                                // out with the new description.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                final Playlist.ShuffleMode mode = currentShuffleMode();
                final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem i = submenu.findItem(id);
                if (i != null)
                {
                    i.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Starts at the OFF entry, which stays selected for any mode not listed below.
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, and a granted permission starts the ringtone work
     * for the pending index. The pending request is cleared afterwards in every case, including
     * codes handed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only matters for an expandable playlist: ads are reset, and the manager's saved status
     * decides the next step. EXPANDED starts a new expansion and returns, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio543592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change before the base class returns
     * its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending lookup item is saved only when set, while the track info text is saved every
     * time. The scroll position is read live from the dialog when it is open, so the restored
     * dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentStatusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is already pending,
     * and binds the cache service if needed. Each receiver is created and registered only when its
     * field is null, and onStop unregisters it and clears the field. The controls are refreshed
     * last, after the receivers are in place.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        themeMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache sync and unbinds both services. The receivers are unregistered and the
     * cached views dropped, so onStart and updateControls find them again, and the spinner is
     * hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio543592_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            // bindRequested is cleared too, so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; it gates playback broadcasts and control updates.
     */
    private boolean isActivePlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With a title, the artist, album and year that are present are added in brackets, and a
     * remote item's uri is appended. For example title "Song", artist "A" and album "B" give "Song
     * (A, B)", and with only a year "Y" they give "Song (Y)". Without a title the uri alone is
     * used. The text is finally wrapped in the listening_to string, so a null item still gives
     * that string formatted with "".
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String desc = "";
        if (audioItem != null)
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                desc = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    desc = desc + " (";
                    if (haveArtist)
                    {
                        desc = desc + artist;
                        if (haveAlbum)
                        {
                            desc = desc + ", " + album;
                        }
                        if (haveYear)
                        {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        desc = desc + album;
                        if (haveYear)
                        {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }
                if (audioItem.isRemote())
                {
                    if (desc.length() > 0) desc += " ";
                    desc += audioItem.uri;
                }
            }
            else
            {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    desc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request code and index are stored first so the rationale dialog and the permission
     * result can use them later. With the permission already granted the ringtone work starts at
     * once and the pending values are cleared. Otherwise either a rationale dialog asks first,
     * when the system recommends one, or the permission is requested directly.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        final boolean hasPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                final int message = R.string.file_save_permission_request;
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                // Uses the stored request code, so onRequestPermissionsResult can
                                // tell which ringtone type was asked for.
                                ActivityCompat.requestPermissions(Audio543592.this, permissions, pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(message), positiveClickListener, onCancelListener);
            }
            else
            {
                final String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST_STORAGE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST_STORAGE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_STORAGE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write settings page. The
     * result comes back to onActivityResult with MANAGE_WRITE_SETTINGS_REQUEST_CODE, and declining
     * or cancelling clears the pending values.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        final int message = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app.
                            Uri uri = Uri.parse("package:com.mivorio.dev712412.app984435");
                            intent.setData(uri);
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(message), positiveClickListener, onCancelListener);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelRes);
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone hardware; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the index
     * gives no item, the item is a live stream, or a ringtone is asked for on a device without
     * phone hardware. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the ringtone type.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            int res = R.string.unable_to_set_no_external_storage;
            final String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            String message = getString(res, ringtoneTypeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    int res = R.string.unable_to_set_live_stream;
                    final String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                    String message = getString(res, ringtoneTypeLabel);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    int res = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                int res = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, res, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            int res = R.string.error_no_playlist;
            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the task and pending item at once, then does the rest in a posted runnable on the
     * main thread. That runnable removes the progress dialog, fills the track info fields and
     * shows the info dialog. Artist, album and year are always cleared here, so only title,
     * trackInfoShoutcast and description can appear.
     */
    void showTrackInfo(AudioItem item, final TrackMetadata2 metadata2)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            final AudioItem track = item;
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo;
                    // Compared by identity with TrackMetadata2.empty(), so only that exact
                    // instance counts as having no data.
                    if (metadata2 != null && metadata2 != TrackMetadata2.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (metadata2.getSongTitle().length() > 0)
                        {
                            // With metadata, the song title is put under the track title after a
                            // blank line; for example "T" and "S" give "T", an empty line, then
                            // "S".
                            trackInfoTitle = track.title + newLine + newLine + metadata2.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status selects the online string; the listener counts and
                        // bitrate follow, one per line.
                        shoutcastInfo = getString(metadata2.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                metadata2.currentListeners,
                                metadata2.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, metadata2.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, metadata2.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, metadata2.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri differs from the last
                    // failed one.
                    final String status = isNewTrackInfoHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", status);
                }
            });
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is not identical to this screen's playlist, the new
                // playlist is handed over only if it is the same playlist as the service's. Its
                // current index is then mapped across. The service's index is kept while it still
                // points at the item the service is playing; otherwise the item is searched for by
                // identity, then by uri.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 3 no longer holds the playing item and
                    // indexOf finds that item at 5 in the new playlist, the new playlist's current
                    // index becomes 5.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            current = newPlaylist.indexOf(item);
                            if (current == -1)
                            {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            current = -1;
                        }
                    }
                    // An index not found, -1, is not applied, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(current))
                    {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The player state is copied so rows drawn from the new playlist reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or after the index was mapped across.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * name with a synchronous commit. A toast is shown only for a non-empty message, so menu
     * changes passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the
     * same mode, and it is reshuffled only when its order differs from the local playlist, so the
     * two do not end up in different shuffled orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = true;
                if (playlist != null)
                {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the plain drawable with the inactive colour; SHUFFLE keeps
     * the current drawable and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference takes precedence. The playlist, service and OFF fallbacks apply only
     * when loadRepeatMode returns null, which happens only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Picks the drawable and colour by mode. For ALL_TRACKS the colorPrimary filter set first is
     * replaced by the SRC_IN active colour at the end of the method.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * As with repeat mode, the stored preference wins and the fallbacks apply only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing has been stored.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 when nothing has been saved.
     */
    private void restoreListState()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists. Reads and writes the activity's own
     * preferences, not the settings file.
     */
    private void saveListState()
    {
        if (layoutManager == null)
        {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putInt(KEY_LIST_INDEX, listIndex);
                if (playlist != null)
                {
                    edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Creates the adapter the first time, passing this activity as context, context menu listener
     * and item click listener; later calls only swap in the current playlist. The saved scroll
     * position is then restored and a waiting autoplay is considered.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543592));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListState();

        if (playlist != null && audioService != null)
        {
            // A waiting autoplay starts only while the service is stopped, or while it is paused
            // on another playlist. autoPlayTrack is cleared either way, so it runs at most once.
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    // Returns without touching pendingAutoPlay, which is already false at this
                    // point.
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent(
            "com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.LOAD",
            null,
            this,
            Audio543592_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543592_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Sets the manager's current playlist before starting the save, so the save request goes out
     * with this screen's playlist already in place.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.action.SAVE",
            null,
            this,
            Audio543592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543592_playlist.json");
        Audio543592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED updates the controls for the new playback state and redraws the rows,
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the error text as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isActivePlaylist())
            {
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action))
            {
                final String playbackStateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    // Preparing already shows the pause button and clears the position, so the
                    // controls look like playback before it starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // After a stop the title is blanked unless it already shows no_track.
                        if (currentStatusText != null &&
                            !currentStatusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateControls also restarts the one-second progress loop because the
                    // service now reports it is playing.
                    case Playing:
                        {
                            updateControls();
                            updatePlayPauseButtons(true);

                            stopTitleBlink();
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeStr = TimeFormatter.format(position);
                    setCurrentTime(currentTimeStr);
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a title other
                // than no_track is showing, an incoming text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    currentStatusText != null &&
                    !currentStatusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * with the stored modes, sync it with the service, redraw the list and icons, and hand it over
     * when the service was using this screen's playlist. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service without a playlist counts as this screen's
                // too.
                boolean isServicePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio543592_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Loaded playlists are saved straight back through the manager; expanded ones
                    // are saved by the manager itself, as requested in expandPlaylist.
                    savePlaylist();
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // The controls and the paused blink are refreshed after a load, since the
                    // playlist object they check has just changed.
                    if (audioService != null &&
                        isActivePlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isServicePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio543592_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app984435.Audio543592.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect
                    // here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
