/*
 * Activity that lists one audio playlist and drives playback through a bound AudioService, with a
 * second bound AudioCacheService for offline copies. The playlist is built in memory from resource
 * arrays, or, when those arrays call for expansion, requested from Audio543616_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * receivers, service references and cached views are only live between those two calls.
 * AudioServiceReceiver, progressUpdater and updatePlaybackControls keep the seek bar, times, title
 * and play/pause buttons in step with the service, but only while isPlaylistPlaying() is true. The
 * context menu, options menu and control buttons start playback, cache downloads, track info
 * dialogs and the ringtone flow, which passes through WRITE_SETTINGS and storage permission checks
 * before SetRingtoneService is started.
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
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev712412.app984435.AudioService.PlaybackState;
import com.mivorio.dev712412.app984435.CacheItem.CacheState;
import com.mivorio.dev712412.app984435.Playlist.AdvanceReason;
import com.mivorio.dev712412.app984435.Playlist.ExpandMode;
import com.mivorio.dev712412.app984435.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app984435.Playlist.RepeatMode;
import com.mivorio.dev712412.app984435.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter calls back into, so one onClick and one
 * onContextItemSelected route every user action on this screen.
 */
public class Audio543616
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // Cache stuff
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist, services and cache check this task reads; doInBackground
         * dereferences it without a null check, so it must be assigned before execute.
         */
        Audio543616 activity;

        /**
         * Runs on a background thread and walks every playlist item, bringing the cache service's
         * flags and states into line with the files on disk and with the audio service's playback;
         * the returned flag tells onPostExecute whether any row needs redrawing.
         */
        @Override
        protected final Boolean doInBackground(Void... args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so every item in one pass is judged against
                // the same values even if they change midway.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, the current item becomes
                    // AudioItem.empty(), so the isSameAs test below is false for every row and no
                    // row is treated as the one playing.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked on each iteration, so cancel(true) from onStop ends
                    // the loop after the item in progress.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean same = playlistItem.isSameAs(item);
                            
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An item flagged as cached loses that flag when caching is
                                // disabled or its file has gone from the cache folder; otherwise
                                // the flag is left alone and nothing changes.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged is flagged when
                                    // its file is present and caching is on; otherwise its state
                                    // drops back to NONE. Either way the row changed.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    
                                    changed = true;
                                }
                                
                                CacheState state = cacheItem.state;
                                
                                // With auto-download on, items still QUEUED are handed to the
                                // download queue, except items that are not downloadable or are
                                // live streams, which cannot be stored as files.
                                if (autoDownload && state == CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !same))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item of this playlist is moved to
                                    // STOPPED, so at most the current row shows an active state.
                                    activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        
                            // The current item's state mirrors the service: playing becomes
                            // STREAMING or PLAYING depending on isStreaming(), paused becomes
                            // PAUSED, and a stopped service writes nothing here.
                            if (playingPlaylist && same)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cached flag is reconciled against the
                    // disk; playback states are left untouched because nothing says which item is
                    // current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName))
                                    {
                                        // Consistent items skip the changed flag below, so a pass
                                        // over an unchanged cache returns false and causes no
                                        // redraw.
                                        continue;
                                    }
                                    
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (item.state != CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    
                                    if (cacheEnabled && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the whole list is redrawn only when the pass was not cancelled
         * and reported a change, because per-row changes are not tracked.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart and updates the
     * controls; every broadcast is ignored while the service holds a different playlist, so one
     * activity never shows another's track.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // isPlaylistPlaying also returns false when the service is not bound, so broadcasts
            // arriving before onServiceConnected are dropped.
            if (!isPlaylistPlaying())
            {
                return;
            }
            
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state)
                {
                // A new track is being prepared: the title shows the service's now-playing text,
                // the pause button is shown, blinking stops, and position and elapsed time go back
                // to zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    updatePlayPauseButtons(true);
                    stopBlink();
                    
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                        
                    setElapsedTime("0:00");
                    break;
                // Paused shows the play button and starts blinking the elapsed time so the pause
                // is visible on the time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    blink();
                    break;
                // updatePlaybackControls reloads the duration and position from the service and,
                // because it is now playing, schedules progressUpdater to tick every second.
                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // seekBar is cleared in onStop, so it is looked up again here before the reset.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = findViewById(R.id.seekbar);
                    }
                        
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                        
                    setElapsedTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    
                    // If statusText is no_track, keep it; else clear it
                    
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // recyclerView is used without a null check; redrawing the adapter lets the rows
                // show the new playback state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is set straight as progress, so it must be in the same unit
                // as getDuration, which updatePlaybackControls uses as the seek bar's maximum; a
                // missing extra reads as 0.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedTime(TimeFormatter.format(pos));
                }
            }
            else
            if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
        
                // An empty or missing text shows the no_track placeholder; example: a null extra
                // makes the title read the no_track string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // When the service is stopped a late text change clears the title, unless the
                    // title already shows the no_track placeholder, which is kept.
                    if (audioService != null)
                    {
                        boolean stopped = audioService.getState() == PlaybackState.Stopped;
                        if (stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                
                setTrackTitle(text);
            }
            else
            if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title and, through setTrackTitle, statusText, so it is
                // saved across recreation; a missing message leaves the title as it was.
                String statusMsg = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (statusMsg != null)
                {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives results of the LOAD and EXPAND requests sent by loadPlaylist and
     * startPlaylistExpand; the resulting playlist is not in the intent but is fetched from
     * Audio543616_PlaylistManager.getPlaylist().
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update internal playlist to match loaded one

                boolean samePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
                // samePlaylist, computed just above against the playlist about to be replaced, is
                // true when the service has no playlist or holds the same one, and false when the
                // service is not bound. The modes are read before replacement so the loaded
                // playlist takes the current shuffle and repeat settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543616_PlaylistManager.getPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current index and player state over to
                    // the new instance and hands it to the service.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written back at once; the expanded branch below skips
                    // this because the expand request asks the manager to save after expanding.
                    savePlaylist();
                
                    // samePlaylist can only be true when audioService is non-null, so the calls
                    // below cannot run against an unbound service.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();
            
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            blink();
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so one is built from the resource arrays by the
                // manager; the result arrives as PLAYLIST_EXPANDED or ERROR.
                startPlaylistExpand();
            }
            else
            if ("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, without the save and the paused-state blink
                // check.
                boolean samePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543616_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The refresh progress is stopped even when the manager returned no playlist, so
                // the spinner cannot stay on after a failed expand.
                stopRefreshProgress();
            }
            else
            if ("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the progress; other statuses leave it
                // running. An unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    /**
     * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog: the info
     * dialog and the progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system screen that grants WRITE_SETTINGS; kept apart from the values 1
     * to 3 that the sound flow uses as runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Created on the thread that builds the activity, so runnables posted from track info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist shown in the list; replaced by manager broadcasts and by the service's own instance
     * when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;

    /**
     * Fields shown by the track info dialog; filled by showTrackInfo, read in onPrepareDialog, and
     * saved and restored through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved in
     * the bundle so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose live stream info lookup last failed; isDifferentFromLastHtml compares against it
     * so that stream is not fetched again. It is volatile so a write from another thread is seen
     * by the UI thread, and it is saved in the bundle.
     */
    volatile String lastBad7Html;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of this activity shares one ad gate.
     */
    private static MivorioActivity.AdGate ads = new MivorioActivity.AdGate();
    private static boolean initialized = true;
    
    private View trackInfoView;

    /**
     * Refresh menu item, or null before the menu exists or when no refresh action is offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu starts the
     * progress then and clears it.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Cache service and its bound flag; cacheService stays set after disconnect, so callers check
     * it for null rather than cacheBound.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is selected into the shared cache file first, so the merge of this
            // activity's cache file that follows goes into that selection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543616_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Any pending action is dropped when the cache service goes away.
            pendingLoader = null;
        }
    };
    
    /**
     * Whether the track list comes from the playlist manager; decides the refresh action, the save
     * in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are ready; onCreate
     * sets it false.
     */
    private boolean needsAutoPlay;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    boolean showingTrackInfo;

    /**
     * Passed to LabelResolver for the share text used when no track description is available.
     */
    int currentIndex = -1;
    /**
     * Copy of the title text, kept even when the view is missing; saved in the bundle and compared
     * with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. It also serves as the
     * runtime permission request code.
     */
    private int requestCode = -1;
    /**
     * Playlist position for the pending sound request; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    
    /**
     * Reloaded from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private PendingAction pendingLoader;

    /**
     * Initial colors kept only until applyThemeColors in onCreate replaces them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int backgroundColor;
    
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives; onStop resets both flags.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * One toast reused by showToast, so quick mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    /**
     * Visibility the next blink tick applies to the elapsed time; flipped on each tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Each tick shows or hides the elapsed time label in turn; the tick does nothing while
     * elapsedText has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (elapsedText != null)
            {
                elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra on a fresh create; consumed by
     * onServiceConnected or refreshPlaylistView, whichever has both playlist and service first. -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else
        {
            refreshProgressActive = true;
        }
    }
    
    /**
     * Also clears the pending flag, so a menu created later does not start progress that was
     * already stopped.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        refreshProgressActive = false;
    }
    
    /**
     * Connection to the audio service; the callback decides which of the two playlist instances
     * both sides use and starts any autoplay requested earlier.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The reference comes from the service's binder; updatePlaybackControls then runs at
            // once so the controls reflect a service that may already be playing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            updatePlaybackControls();

            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    blink();
                }
            }

            // A non-empty service playlist that matches this one replaces the local instance, so
            // index and player state come from the service; an empty or missing one is replaced by
            // the local playlist. A non-empty service playlist of another activity is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Autoplay is switched off whenever the playlist is handed over here, so
                    // attaching alone never starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
            
                // An intent autoplay wins over needsAutoPlay, and both are cleared so
                // refreshPlaylistView does not start the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else
                if (needsAutoPlay)
                {
                    // needsAutoPlay starts from the first track.
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Updates the seek bar and elapsed time, then reposts itself one second later only while the
     * service is playing, so the chain ends by itself on pause or stop and whenever the service or
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                
                // getPosition returns -1 when no position is known; elapsed time then shows 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setElapsedTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setElapsedTime("0:00");
                }
                
                // update every second
                if (audioService.isPlaying())
                {
                    // Delay in milliseconds: 1000L gives one tick per second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Re-looks up the seek bar, since onStop clears it, and syncs seek bar, times, title and
     * buttons with the service. When the service is unbound or holds another playlist everything
     * is reset and the seek bar disabled.
     */
    private void updatePlaybackControls()
    {
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // Reset state: seek bar disabled at 0, both times 0:00, title set to no_track, play
            // button shown and blinking stopped.
            if (audioService == null || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                
                // Duration and position are only read once the service reports the track prepared;
                // before that the bar stays at 0 with no new maximum.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when none is set or it shows the no_track
                    // placeholder, so an error message or status text already shown survives.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    String timeString;
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    
                    setElapsedTime(timeString);
    
                    // A duration of -1 shows 0:00 as the total time.
                    int total = audioService.getDuration();
                    timeString = total != -1 ? TimeFormatter.format(total) : "0:00";
    
                    setTotalTime(timeString);
                    
                    if (audioService.isPlaying())
                    {
                        // update every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener is attached on each call; only user drags seek the service, and
                // when the service holds another playlist only the elapsed label follows the
                // thumb.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (!fromUser)
                            return;
                        
                        if (audioService == null)
                            return;
                        
                        // Progress is passed straight to seekTo, in the same unit as the maximum
                        // set from getDuration.
                        if (isPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        
                        setElapsedTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // NOP
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // NOP
                    }
                };
                
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }        
    }
    
    /**
     * A primary of -1 leaves the controls background unchanged; the secondary color goes to
     * applyThemeColors, where -1 means resolve it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int primary, int secondary)
    {
        if (primary != -1)
        {
            backgroundColor = primary;
            LinearLayout layout = findViewById(R.id.music_controls);
            
            if (layout != null)
            {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        
        applyThemeColors(secondary);
    }
    
    /**
     * Returns false for null; otherwise true unless the string equals the uri whose lookup last
     * failed. Example: with lastBad7Html null, any uri returns true.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Called from the cache task's background thread; true only when the service is bound, the
     * name is non-empty and a file exists at the service's path for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Uses the static gate shared by all instances, with the key "none".
        return ads.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio543616_activity_title);
    }
    
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
    
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * mode set the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        
        if (imageButton != null)
        {
            int color = secondaryColor;

            switch (mode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
    
            case SHUFFLE:
                color = accentColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in secondaryColor, ALL_TRACKS the plain icon in accentColor,
     * ONE_TRACK the repeat-one icon in accentColor.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView imageButton = findViewById(R.id.indicator_repeat);
        
        if (imageButton != null)
        {
            int color = secondaryColor;

            switch (mode)
            {
            case OFF:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
    
            case ALL_TRACKS:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The filter set here is replaced by the accentColor filter applied after the
                // switch, so the icon ends up in accentColor.
                imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
                
            case ONE_TRACK:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
    
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes come from preferences first, so the icons show the stored modes even before a
     * playlist exists.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * The pause button is shown only while the service holds this playlist and is playing;
     * otherwise the play button is shown. Example: with another activity's playlist playing,
     * playing becomes false and play is shown. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing &= isPlaylistPlaying();
        
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Order: controls and listeners, list setup, bundle restore, playlist build or load request,
     * then theme colors; the playlist step relies on the flags restored just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
    
        // save reference to local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543616_activity_title);

        // The stub is replaced by the music_controls layout; with an inflated id of -1,
        // View.NO_ID, the inflated view keeps the id from its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            
            // The stub is hidden when inflation returns null.
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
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
        
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is required; recyclerView is used without null checks in several places below.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        
        // Restores what onSaveInstanceState wrote. A pending info fetch also counts as restoring
        // info, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            
            // The info dialog fetch resumes from this item when showDialog is called for the
            // progress dialog again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            // A progress request made before the previous menu existed is carried over, so
            // onCreateOptionsMenu still starts it.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh create, so recreation with saved state does
        // not replay the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only code that sets it true later requests an autoplay of the
        // first track.
        needsAutoPlay = false;
        
        // When the manager is not already working, the resource arrays decide whether the playlist
        // needs expansion. Expandable lists are loaded from the saved json with a max age of
        // 86,400,000 ms, that is 24 hours, or 0 when track info is shown or restored.
        if (!Audio543616_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543616_track_types, R.array.Audio543616_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
             
                // Use a one-day maximum age unless track info is being shown or fetched
                
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously and attaches the
                // adapter at once; the expandable path gets its adapter only when PLAYLIST_LOADED
                // or PLAYLIST_EXPANDED arrives.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio543616/playlist_127";
                PlaylistExpander tracks = expander.addTracks(this, R.array.Audio543616_track_files, R.array.Audio543616_track_titles, R.array.Audio543616_track_descriptions, R.array.Audio543616_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy: only a fresh create recomputes the flags, since with
            // saved state the bundle values already hold them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543616_track_types, R.array.Audio543616_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio543616_PlaylistManager.isExpanding(this))
            {
                // We already have an in-progress async operation in the service
                // so just leave things as-is and wait for completion broadcast
                startRefreshProgress();
            }
        }
        
        // Volume control: integrate this activity with the audio volume control
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded when a display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            rotation = display.getRotation();
        }
        
        // -1 resolves the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is stored in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface di, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
            
        // An indeterminate progress dialog; cancelling it aborts the fetch and removes the dialog,
        // so the next showDialog builds and prepares it again.
        case GET_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    // Cancel only acts while a fetch task exists.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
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
     * The share item is kept as an action when showShareAction is set; the refresh item is kept
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The same action flag is set twice; the second block also sets the share icon.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // Progress requested before the menu existed starts now; startRefreshProgress clears
            // the pending flag once the item exists.
            if (refreshProgressActive)
            {
                startRefreshProgress();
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
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                
                switch (repeatMode)
                {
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
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each menu entry carries the playlist position as its item id and the action as its group id,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                
                // Track info is offered only when the item exists; without it the header uses the
                // generic title.
                menu.add(TRACKINFO_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is offered only on a device with a phone radio.
            if (showRingtoneOption && isPhoneCapable())
            {
                menu.add(RINGTONE_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(NOTIFICATION_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(ALARM_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareContextOption)
            {
                menu.add(SHARE_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids work out as 10 - 9 = 1 ringtone, 2 notification, 3 alarm, 4 share and 10 - 4 = 6
     * track info; they must stay distinct from each other and from the literal groups 11 to 19
     * handled in onContextItemSelected.
     */
    private static final int ITEM_GROUP_BASE = 10;
    
    private static final int RINGTONE_ITEM_GROUP = ITEM_GROUP_BASE - 9;
    private static final int NOTIFICATION_ITEM_GROUP = ITEM_GROUP_BASE - 8;
    private static final int ALARM_ITEM_GROUP = ITEM_GROUP_BASE - 7;
    private static final int SHARE_ITEM_GROUP = ITEM_GROUP_BASE - 6;

    private static final int TRACKINFO_ITEM_GROUP = ITEM_GROUP_BASE - 4;
    
    /**
     * Negative positions are ignored; a row tap plays that position.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        // The event name and title lookups return values that are not used; only the analytics
        // call records anything.
        getEventName();
        getString(R.string.Audio543616_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543616");
    }

    /**
     * Switches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * position; matched groups return true even when their branch did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu. -1 is passed on to the
        // superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
            case RINGTONE_ITEM_GROUP:
                // Ringtone, notification and alarm share one flow: with WRITE_SETTINGS allowed it
                // goes on to the storage permission step, otherwise the user is asked to grant it
                // first. The request type 1, 2 or 3 travels through both steps.
                if (showRingtoneOption)
                {
                    boolean hasWritePermission = canWriteSettings();
                    
                    if (hasWritePermission)
                    {
                        setSoundWithPermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case NOTIFICATION_ITEM_GROUP:
                if (showNotificationOption)
                {
                    boolean hasWritePermission = canWriteSettings();
                    
                    if (hasWritePermission)
                    {
                        setSoundWithPermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case ALARM_ITEM_GROUP:
                if (showAlarmOption)
                {
                    boolean hasWritePermission = canWriteSettings();
                    
                    if (hasWritePermission)
                    {
                        setSoundWithPermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the item's description as plain text; a missing playlist or item shows a
            // toast and starts nothing.
            case SHARE_ITEM_GROUP:
                if (showShareContextOption)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String trackInfo = describeTrack(audioItem);
                            if (trackInfo.length() == 0)
                            {
                                trackInfo = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download to cache with autoplay: builds a PendingIntent that later asks AudioService
            // to play this index in this playlist, plus a nested PendingIntent that reloads the
            // playlist json. Only downloadable items that are not live streams qualify.
            case 11:
                // Download to cache menu
                
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents with the same component, action and request code are
                        // matched as one, so distinct codes keep the two intents apart.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToSave = playlist;
                        String title = audioItem.title;
                        
                        // PLAYER_TYPE 0 is the value every play request in this class sends.
                        Intent autoplayIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        
                        autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (playlistToSave != null)
                        {
                            autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlistToSave.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543616_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio543616_PlaylistManager.buildLoadIntent(this, "Audio543616_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // When the cache service is not bound the download starts through
                                // an intent carrying the same uri and autoplay intent.
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            
                            getEventName();
                            getString(R.string.Audio543616_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543616");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queue to cache without autoplay: enqueues directly when bound, otherwise starts the
            // cache service with AUTOPLAY false.
            case 12:
                // Queue to cache menu
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel download; does nothing unless the cache service is bound.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the selected position, as a row tap does.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getString(R.string.Audio543616_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543616");
                break;
            // Pause and stop act only when the service holds this playlist and the selected
            // position is its current index, so neither can stop another activity's playback.
            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (shouldPause)
                    {
                        shouldPause = playlist.isCurrentIndex(itemIndex);
                    }
                    
                    if (shouldPause)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (shouldStop)
                    {
                        shouldStop = playlist.isCurrentIndex(itemIndex);
                    }
                    
                    if (shouldStop)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current item of the playing playlist playback seeks to 0 and the cached size
            // is reset; for any other item only the size is reset, and only when the cache service
            // is bound. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean notify = false;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        }
                        notify = true;
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        notify = true;
                    }
                    
                    if (notify)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through an intent when the cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case TRACKINFO_ITEM_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            
            return true;
        }
        else
        {
            // An item id of -1 carries no playlist position and goes to the superclass.
            return super.onContextItemSelected(item);
        }        
    }

  /**
   * For the info dialog, fills every section from the trackInfo fields; for the progress dialog,
   * starts the fetch that matches the pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
      super.onPrepareDialog(id, dialog);
   
      if (id == TRACK_INFO_DIALOG)
      {
          if (showingTrackInfo && trackInfoView != null)
          {
              View heading;
              View line;
              TextView text;
              
              // An empty or missing title shows the track_has_no_title string.
              TextView tv = trackInfoView.findViewById(R.id.title_text);
              if (tv != null)
              {
                  tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                          ?
                          trackInfoTitle
                          :
                          getString(R.string.track_has_no_title));
              }
              
              heading = trackInfoView.findViewById(R.id.artist_heading);
              line = trackInfoView.findViewById(R.id.artist_line);
              text = trackInfoView.findViewById(R.id.artist_text);
              
              // Each optional section shows heading, divider line and text only when its field is
              // non-empty; otherwise all three are hidden. Artist, album and year follow the same
              // rule.
              if (trackInfoArtist != null && trackInfoArtist.length() > 0)
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.VISIBLE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.VISIBLE);
                  }
                  
                  if (text != null)
                  {
                      text.setText(trackInfoArtist);
                      text.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.GONE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.GONE);
                  }
                  
                  if (text != null)
                  {
                      text.setVisibility(View.GONE);
                  }
              }

              heading = trackInfoView.findViewById(R.id.album_heading);
              line = trackInfoView.findViewById(R.id.album_line);
              text = trackInfoView.findViewById(R.id.album_text);
              
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.VISIBLE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.VISIBLE);
                  }
                  
                  if (text != null)
                  {
                      text.setText(trackInfoAlbum);
                      text.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.GONE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.GONE);
                  }
                  
                  if (text != null)
                  {
                      text.setVisibility(View.GONE);
                  }
              }

              heading = trackInfoView.findViewById(R.id.year_heading);
              line = trackInfoView.findViewById(R.id.year_line);
              text = trackInfoView.findViewById(R.id.year_text);
              
              if (trackInfoYear != null && trackInfoYear.length() > 0)
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.VISIBLE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.VISIBLE);
                  }
                  
                  if (text != null)
                  {
                      text.setText(trackInfoYear);
                      text.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.GONE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.GONE);
                  }
                  
                  if (text != null)
                  {
                      text.setVisibility(View.GONE);
                  }
              }

              heading = trackInfoView.findViewById(R.id.shoutcast_heading);
              line = trackInfoView.findViewById(R.id.shoutcast_line);
              text = trackInfoView.findViewById(R.id.shoutcast_text);
              
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.VISIBLE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.VISIBLE);
                  }
                  
                  if (text != null)
                  {
                      text.setText(trackInfoShoutcast);
                      text.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.GONE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.GONE);
                  }
                  
                  if (text != null)
                  {
                      text.setVisibility(View.GONE);
                  }
              }

              heading = trackInfoView.findViewById(R.id.description_heading);
              line = trackInfoView.findViewById(R.id.description_line);
              text = trackInfoView.findViewById(R.id.description_text);
              
              if (trackInfoDescription != null && trackInfoDescription.length() > 0)
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.VISIBLE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.VISIBLE);
                  }
                  
                  if (text != null)
                  {
                      text.setText(trackInfoDescription);
                      text.setVisibility(View.VISIBLE);
                      
                      // The saved scroll offset is applied in a posted runnable, after the text
                      // has been laid out; it is only applied when a description is shown.
                      final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                      if (scrollView != null)
                      {
                          scrollView.post(new Runnable() {
                                  @Override 
                                  public final void run() { 
                                      scrollView.scrollTo(0, trackInfoScrollY); 
                                  }
                              });
                      }
                  }
              }
              else
              {
                  if (heading != null)
                  {
                      heading.setVisibility(View.GONE);
                  }
                  
                  if (line != null)
                  {
                      line.setVisibility(View.GONE);
                  }
                  
                  if (text != null)
                  {
                      text.setVisibility(View.GONE);
                  }
              }
          }
      }
      else
      if (id == GET_TRACK_INFO_DIALOG)
      {
          // The pending item is read once; the rest of this branch works on that copy.
          final AudioItem audioItem = pendingTrackInfoItem;
          
          if (audioItem != null)
          {
              if (audioItem.type.isLiveStream())
              {
                  // A live stream whose last metadata request failed (its uri is stored in
                  // lastBad7Html) is not fetched again. Its info is shown straight away with
                  // empty metadata.
                  if (isDifferentFromLastHtml(audioItem.uri))
                  {
                      pendingTrackInfoItem = audioItem;

                      // The task is kept in trackInfoTask so cancelling the dialog or onDestroy
                      // can stop it.
                      StreamInfoTask2 task = new StreamInfoTask2(new Audio543616TrackInfoDownloadListener(this, audioItem));
                      trackInfoTask = task;
                      task.execute(new String[]{audioItem.uri});
                      
                      return;
                  }
                  else
                  {
                      showTrackInfo(audioItem, TrackMetadata2.empty());
                      return;
                  }
              }
              
              pendingTrackInfoItem = audioItem;
              
              // Packaged assets are read through an AssetFileDescriptor; every other non-live item
              // is fetched by uri with StreamInfoTask.
              MetadataCallback listener = new Audio543616TrackInfoMetadataCallback(this, audioItem);
              
              if (audioItem.isAsset())
              {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try
                  {
                      String assetPath = audioItem.uri;

                      // A non-empty playlist folder prefixes the asset path. Example: folder
                      // "audio" and uri "a.mp3" give "audio/a.mp3".
                      String audioAssetFolder = playlist != null ? playlist.folder : null;
                      if (audioAssetFolder != null && !"".equals(audioAssetFolder))
                      {
                          assetPath = audioAssetFolder + "/" + assetPath;
                      }

                      // openFd throws for a missing asset, and also for one stored compressed in
                      // the package. The catch below then shows the item's own title and
                      // description.
                      AssetFileDescriptor afd = getAssets().openFd(assetPath);
                      task.execute(new AssetFileDescriptor[]{afd});
                      return;
                  }
                  catch (IOException e)
                  {
                      e.printStackTrace();
                      
                      trackInfoTask = null;
                      pendingTrackInfoItem = null;
                      
                      if (handler != null)
                      {
                          // The fallback is posted rather than run inline, so it runs after
                          // onPrepareDialog has returned.
                          handler.post(new Audio543616TrackInfoFallbackRunnable(this, audioItem));
                      }
                      return;
                  }
              }
              
              // Remote items that are not live streams go through StreamInfoTask with the same
              // callback.
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{audioItem.uri});
          }
          else
          {
              // Reached when the dialog is shown with no pending item. The dialog is removed with a
              // toast and nothing is fetched.
              if (handler != null)
              {
                  handler.post(new Audio543616TrackInfoErrorToast(this));
              }
              
              Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
          }
      }
  }

    /**
     * Called by the fetch callbacks when info is ready; clears the fetch state at once, then on
     * the handler's thread removes the progress dialog, fills the trackInfo fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so showing it again
                    // rebuilds it.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";

                    // Metadata counts only when it is non-null and not the TrackMetadata2.empty()
                    // reference; otherwise only title and description are shown.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title is added below the item title after two line separators.
                        // Example: item "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
                        // A non-zero status shows the online string, zero the offline string; the
                        // listener, peak, max and bitrate lines follow, joined by line separators.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    // Evaluated after the listener's onError has run, so "Invalid" is logged exactly
                    // when this uri's lookup failed and was stored in lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info", isDifferentFromLastHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * Cancels any info fetch, stops blinking and drops the service reference before the superclass
     * tears down.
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
        
        blinkTask.stop();
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a remote item then gets a space and its uri. With no title the uri alone is used,
     * and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String info = "";
          
        if (audioItem != null)
        {
            String title = audioItem.title;
            
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parentheses are added only when at least one of artist, album and year is
                // present; parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    info = title + " (";
                    if (hasArtist)
                    {
                        info += artist;

                        if (hasAlbum)
                        {
                            info += ", ";
                            info += album;
                        }

                        if (hasYear)
                        {
                            info += ", ";
                            info += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info += album;

                        if (hasYear)
                        {
                            info += ", ";
                            info += year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }
                    
                    info += ")";
                }
                else
                {
                    info = title;
                }
              
                // Only remote items get the uri appended.
                if (audioItem.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                  
                    info += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    info = audioItem.uri;
                }
            }
        }
          
        // A null item still returns the listening_to string, with an empty part.
        info = getString(R.string.listening_to, info);
        
        return info;
    }

    /**
     * Handled cases return true; the shuffle cases leave handled false, so the superclass is also
     * called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        
        switch (id)
        {
        // Shuffle entries apply even without a playlist, since the mode is stored in preferences;
        // the repeat entries need a playlist.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            String info = "";
            
            // A prepared service supplies the now-playing text and the current item's uri,
            // whichever playlist it is playing; the no_track placeholder is not shared.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    info = getString(R.string.listening_to, title);
                }

                // The uri is added only for remote items.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }

                    info += audioItem.uri;
                }
            }
            else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // With no prepared service the playlist's current item is described instead.
                info = describeTrack(playlist.getCurrentItem());
            }
            
            // Empty text falls back to the listening_to string with a label resolved from
            // currentIndex.
            if (info.length() == 0)
            {
                info = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, info);
            startActivity(intent);
            
            handled = true;
            break;
        
        // The list position is saved first, so restoreListPosition can return to it when the
        // expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            startPlaylistExpand();
            
            getEventName();
            getString(R.string.Audio543616_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543616");
            Analytics.trackEvent("Audio", "Refresh", null);
            
            handled = true;
            break;
        
        // Sends the stop action to the service when bound; the item counts as handled either way.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            
            handled = true;
            break;
            
        // Only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "audio_event"; the callers do not use the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list position is saved each time the activity loses the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        saveListPosition();
        
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is written only while the info dialog
     * is shown and its scroll view is found, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The pending item is stored only while a fetch is in progress.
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

        // The pending progress flag is saved so a refresh started before recreation shows again
        // once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three receivers, then refreshes the
     * controls so state changed while stopped is shown.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is reloaded on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding happens once per start cycle; the START action and PLAYER_TYPE 0 ride along in
        // the binding intent.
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
            // The cache service is bound on each start while unbound; onStop unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
    
        // register local broadcasts
    
        if (audioReceiver == null)
        {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // sets the field back to null, so every start cycle registers each receiver once.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
 
        // Runs after the receivers are registered, because broadcasts sent while stopped were
        // missed.
        updatePlaybackControls();
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, read and written by the mode
     * getters and setters.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw.
     */
    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; unknown names make valueOf throw.
     */
    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Asks the manager to load the saved json if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: 0 with showingTrackInfo set,
     * 86,400,000 on a normal start.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.LOAD", null, this, Audio543616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543616_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves through the manager service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.SAVE", null, this, Audio543616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543616_playlist.json");
        // The playlist is handed to the manager's static holder before the service starts, so the
        // SAVE request finds it there.
        Audio543616_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String timeString)
    {
        if (totalText == null)
        {
            totalText = findViewById(R.id.time_total);
        }
        
        if (totalText != null)
        {
            totalText.setText(timeString);
        }
    }

    /**
     * Cached like the total time view; blink and stopBlink depend on this lookup having happened.
     */
    private void setElapsedTime(String timeString)
    {
        if (elapsedText == null)
        {
            elapsedText = findViewById(R.id.time_current);
        }
        
        if (elapsedText != null)
        {
            elapsedText.setText(timeString);
        }
    }

    /**
     * With -1 the accent is the text color of the toolbar theme, and it keeps its previous value
     * when that theme attribute does not resolve. Other values are used directly as the accent.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (index != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, index));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        
        // secondaryColor equals the accent unless the toolbar theme resolves, in which case it is
        // derived from the accent in that themed context.
        secondaryColor = accentColor;
        
        // Transport buttons, title and both times use the accent; the shuffle and repeat
        // indicators use the secondary color.
        int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (index != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, index), accentColor);
        }
        
        ImageView iv;
        
        iv = findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv;
        
        tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        
        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        
        iv = findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so the title still reaches the bundle.
     */
    private void setTrackTitle(String titleString)
    {
        statusText = titleString;
        
        if (titleText == null)
        {
            titleText = findViewById(R.id.track_title);
        }
        
        if (titleText != null)
        {
            titleText.setText(titleString);
        }
    }
    
    /**
     * Starts the blink timer, which toggles the elapsed time on each tick.
     */
    private void blink()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Does nothing while elapsedText has not been looked up; otherwise stops the timer and leaves
     * the label visible, since it may have stopped mid-blink while hidden.
     */
    private void stopBlink()
    {
        if (blinkTask != null && elapsedText != null)
        {
            blinkTask.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets the playlist index, then asks the service to play that position; it returns early when
     * the adapter has no item there or the service is unbound, keeping the new index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so the row must exist in the list.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        
        if (audioItem == null || audioService == null)
        {
            return;
        }
        
        audioService.setPlaylist(playlist);

        audioService.startIndex = 0;
        
        audioService.setAutoPlay(false);
 
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached title view makes the next setTrackTitle look it up again.
        titleText = null;
        
        // When unbound, the play intent is also used to bind, and the connection callback finishes
        // the setup.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Update buttons, labels, etc.
            
            updatePlaybackControls();
        }
    }
    
    /**
     * Before API 23 (M) the permission is granted at install, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        boolean hasAccessPermission = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasAccessPermission = Settings.System.canWrite(this);
        }
        
        return hasAccessPermission;
    }
    
    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon, stores
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when its order differs from the local one.
                // Example: when the service holds the same instance, which was shuffled just
                // above, hasSameOrder is true and it is not shuffled twice.
                boolean regenerate = true;
                if (playlist != null)
                {
                    regenerate = !audioPlaylist.hasSameOrder(playlist);
                }
                
                if (regenerate)
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        // commit() writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores it and shows the
     * optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast)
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
        
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }
    
    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request and asks the user to open the system WRITE_SETTINGS screen; the
     * result returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        this.requestCode = requestType;
        this.pendingItemIndex = itemIndex;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    requestCode = -1;
                    pendingItemIndex = -1;
                    break;
                    
                case DialogInterface.BUTTON_POSITIVE:
                    // The package uri opens the settings page for this application.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                
                default:
                    requestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                requestCode = -1;
                pendingItemIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Returns true when no TelephonyManager is available; otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable()
    {
        boolean hasPhone = true;
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasPhone;
    }

    /**
     * The settings screen's result code does not report the grant, so the permission is checked
     * again; when granted the pending request goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // Without the grant the pending request is dropped.
            if (canWriteSettings())
            {
                if (this.requestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(this.requestCode, pendingItemIndex);
                }
            }
            else
            {
                this.requestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons; next and previous go to the service only when it
     * holds this playlist, and otherwise just move the selection.
     */
    @Override
    public void onClick(View view)
    {
        RepeatMode repeatMode;

        if (view == null) return;
        
        int id = view.getId();
        
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio543616_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543616");
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if (id == R.id.next)
        {
            // isPlaylistPlaying being true also guarantees audioService is non-null for the calls
            // below.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without playback the selection moves locally and the list is redrawn so the new
                // current row shows.
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
        }
        else
        if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // The indicator toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            repeatMode = getRepeatMode();
            
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
                
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Order: save, cancel the cache task, unbind both services, unregister the receivers, drop
     * cached views, stop progress; broadcasts sent while stopped are missed and onStart catches
     * up.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // An expandable playlist is written out before the activity stops, unless the manager is
        // saving or expanding it.
        if (playlistExpandable && !Audio543616_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        // Cancelling with interrupt lets the cache loop stop at its next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        // unregister local broadcasts
    
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        
        // The seek bar and title views are dropped, so the code after restart looks them up again.
        titleText = null;
        seekBar = null;
        
        // Also clears the pending progress flag.
        stopRefreshProgress();
    }

    /**
     * For expandable playlists, checks what the manager last did: EXPANDED triggers a fresh
     * expand, SAVED reloads the json with a 24-hour max age, and any other status leaves things as
     * they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.reset();
            
            // Status stored by the manager, read back through its static helper.
            PlaylistStatus status = Audio543616_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
               startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    protected void onUserLeaveHint()
    {
        
    }
    
    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        
        return getString(id);
    }
    
    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, phone
     * present for ringtones. Each failure shows its own toast and stops. Then SetRingtoneService
     * receives item, folder and type.
     */
    private void setSoundFromPlaylist(int itemIndex, int soundType)
    {
        if (!isStorageMounted())
        {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Out-of-range indexes are treated as a missing item.
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Ringtones must be on a local device
        
        if (audioItem.type.isLiveStream())
        {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Notification and alarm sounds are allowed without a phone radio; only ringtones are
        // refused.
        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The service's result comes back as a local broadcast that SetRingtoneReceiver is
        // registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
        
        startService(intent);
    }
    
    /**
     * The request type doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
     */
    private void setSoundWithPermission(int requestType, int itemIndex)
    {
        this.requestCode = requestType;
        this.pendingItemIndex = itemIndex;
        
        // Without storage permission the request stays pending and the method returns; the grant
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains it first and only its positive
            // button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            requestCode = -1;
                            pendingItemIndex = -1;
                            break;
                            
                        case DialogInterface.BUTTON_POSITIVE:
                            // The field requestCode equals requestType stored above, unless the
                            // pending request was cleared in the meantime.
                            ActivityCompat.requestPermissions(Audio543616.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                            break;
                            
                        default:
                            requestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        requestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            
            // No rationale needed: the permission is requested straight away.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        
        // With permission held, the type is dispatched; values outside 1 to 3 do nothing.
        switch (requestType)
        {
        case 1:
            setSoundFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSoundFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSoundFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        
        // The pending request is cleared once dispatched.
        this.requestCode = -1;
        this.pendingItemIndex = -1;
    }
    
    /**
     * Request codes 1 to 3 come from the sound flow; an empty grant array, which is returned when
     * the request is interrupted, counts as a denial. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // The stored pendingItemIndex names the playlist item.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
           
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // Cleared for every code, including those passed to the superclass.
        this.requestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True when the service is bound and holds this playlist, whatever its playback state; most
     * controls use it to tell this screen's playback from another's.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }
    
    /**
     * Puts an empty playlist built from the key, modes and owner class into the manager's static
     * holder, then asks the manager to fill it from the resource arrays and save it as the json
     * file.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543616_PlaylistManager.class);
        
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio543616/playlist_127";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        // The holder must be set before startService so the EXPAND request finds it.
        Audio543616_PlaylistManager.setPlaylist(expander.build());
        
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543616_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543616_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543616_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543616_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543616_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshProgress();
    }

    /**
     * Moves the service's current position and state to the incoming playlist and hands that
     * playlist to the service; returns early, without handing it over, when the service holds a
     * different logical playlist.
     */
    private void syncPlaylist(Playlist incomingPlaylist)
    {
        if (audioService != null && incomingPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                Playlist.prepare(); 
                
                // Compares against the field playlist, which both receivers have already set to
                // the incoming playlist.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // Differing contents of the same logical playlist are matched by item; a
                    // different playlist is left with the service.
                    if (!servicePlaylist.isSamePlaylist(incomingPlaylist))
                    {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    
                    // The service's index is reused only when it points at the service's current
                    // item. Otherwise that item is searched in the incoming list, first as an item
                    // and then by uri. Example: index 3 holds X while Y plays, and Y sits at 5 in
                    // the new list, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = incomingPlaylist.indexOf(audioItem);

                            if (index == -1)
                            {
                                index = incomingPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index of -1 or out of range leaves the incoming current index unchanged.
                    if (incomingPlaylist.isValidIndex(index))
                    {
                        incomingPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The service's state is copied whenever the service has a playlist.
                incomingPlaylist.playerState = audioService.getState();
            }
            
            // Reached whenever the service is bound and the incoming playlist is non-null, unless
            // the early return above was taken.
            audioService.setPlaylist(incomingPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist; then restores the scroll
     * position and handles a pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        // The adapter is created with this activity as its listeners and with the row layout for
        // this playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio543616));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
       
        // The list is scrolled to the position saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // The intent's track plays when the service is stopped, or paused on a different
            // playlist; autoPlayTrack is cleared even when nothing was played, so it is tried only
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean isDifferent = playlist.isSamePlaylist(audioService.getPlaylist()) ? false : true;
                // isDifferent is true when the service holds another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (needsAutoPlay)
                {
                    boolean isDifferent = playlist.isSamePlaylist(audioService.getPlaylist()) ? false : true;
                    if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With nothing pending, needsAutoPlay is left as it is.
                    return;
                }
            }
        
            needsAutoPlay = false;
        }
    }
    
    /**
     * Preferences come first, so the stored mode wins over the playlist's; the playlist and
     * service are only consulted when loadShuffleMode returns null.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preferences, then playlist, then service, then OFF.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the activity's own preferences, not the shared mode file; with nothing saved the list
     * scrolls to 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
     
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Saves the first completely visible row plus the playlist's player state and current index in
     * the activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;
        
        // -1 is returned when no row is completely visible, for example with an empty list, and is
        // stored as 0.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1)
        {
            firstVisiblePosition = 0;
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs == null)
            return;
        
        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor == null)
            return;
        
        editor.putInt("listIndex", firstVisiblePosition);
        
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        editor.commit();
    }
}
