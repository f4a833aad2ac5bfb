/*
 * Runs a playlist screen: a RecyclerView of tracks plus a bar of play, pause, previous, next,
 * shuffle and repeat controls that drives a bound AudioService through intents and direct calls.
 * The playlist is either built at once from array resources or requested from
 * Audio543567_PlaylistManager through load and expand intents, and the result comes back as a
 * local broadcast to PlaylistManagerReceiver, which swaps it in and hands it to the service.
 * onStart binds the audio and cache services and registers the receivers, and onStop saves the
 * list, unbinds the services and unregisters the receivers. AudioServiceReceiver turns service
 * broadcasts into seek bar, time, title and button updates, but acts only while isCurrentPlaylist
 * holds. Shuffle and repeat choices are kept in SharedPreferences and read back ahead of any
 * playlist value.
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
 * Shows the playlist and basic playback controls.
 */

public class Audio543567 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    // State
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds. While it is null, the context menu
     * download and delete entries send intents to AudioCacheService instead of calling it
     * directly, and CacheSyncTask changes nothing.
     */
    private AudioCacheService audioCache;
    /**
     * onStart creates and registers each of these three receivers only when its field is null, and
     * onStop unregisters it and sets the field back to null, so a non-null value means the
     * receiver is registered with broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate. Every receiver here goes through this LocalBroadcastManager, so the
     * receivers only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels it with interruption and drops it, so its onPostExecute list refresh does not
     * run after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Listing
    protected RecyclerView recyclerView;
    /**
     * Kept so that saveScroll can read the first fully visible row and restoreScroll can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // UI Items
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while that
     * dialog shows, onCreate restores it, and onPrepareDialog applies it again; it is reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog. showTrackInfo fills them and onPrepareDialog reads
     * them for dialog 2, where a null or empty value hides the whole heading, line and text group.
     * showTrackInfo sets artist, album and year to empty strings, which hides those three groups.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; null means no fetch is
     * pending. It is written into the saved state as a parcelable, and a non-null value read back
     * in onCreate counts as track info being shown when the playlist load delay is chosen.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showConfirmAndRun clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream page treated as bad: isNewHtml returns false for it, so no new status query
     * starts for that uri. Declared volatile so a write from any thread is seen by reads on the UI
     * thread; it survives recreation through the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Pending Actions
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true and no specific track is queued, the next service connection or setupList starts
     * track 0. onCreate sets it to false, and each consumer clears it after use.
     */
    private boolean pendingAutoPlay;
    private PendingAction pendingAction;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. When false, onCreateOptionsMenu removes the
     * item and refreshItem stays null.
     */
    private boolean refreshEnabled;
    boolean showingTrackInfo;
    private MenuItem refreshItem;
    /**
     * The activity's list. After binding, it may be replaced by the service's own instance when
     * both hold the same content, and from then on index and order changes made through it are
     * changes to the service's list object.
     */
    private Playlist playlist;

    // Configuration
    private PlayerType playerType = PlayerType.STREAM; // Default, but reset later
    /**
     * Last text passed to setTitle. Several paths compare it with the no_track string to decide
     * whether a real title or message is on screen.
     */
    private String statusText;
    /**
     * A ringtone request carried across the permission prompt and the write settings screen.
     * pendingType is the menu group (1, 2 or 3) and pendingTrack is the playlist index; -1 in
     * either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private int backgroundColor;
    /**
     * A single Toast reused by showToast, which only replaces its text before showing it again.
     */
    private Toast toast = null;
    private static boolean sEnabled = true;
    /**
     * Starting colours. applyAccent, called at the end of onCreate, replaces accentColor when the
     * theme supplies a text colour and derives tintColor from it.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is still pending.
     * onStop clears both flags after unbinding, so the next start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context menu entry, both when the menu is built and when the selection
     * is handled.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareIcon = true;
    /**
     * Phase of the paused blink. The timer makes the current time view visible when this is true
     * and invisible when it is false, then flips it.
     */
    private boolean blinkOn = false;

    // Music Controls UI
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Misc.
    int labelIndex = -1;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * showConfirmAndRun and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. It is consumed and reset to -1 by whichever of onServiceConnected or setupList
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Ad gate
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the options menu has
     * not created that item yet, it only sets progressPending, and onCreateOptionsMenu later calls
     * this method again.
     */
    private void showRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears progressPending, so a
     * request queued before the menu existed is dropped too.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * On connect, takes the service object and refreshes the controls. It then joins the
     * activity's playlist with the service's playlist and runs any queued auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder)
        {
            // The binder must be the app's ServiceBinder, and the service comes from its
            // serviceRef. The later null checks on audioService cover get() giving null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // Restarts the blink for a paused track on this playlist, because onStop stopped the
            // timer.
            if((audioService != null) && isCurrentPlaylist())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Connect our playlist with the one held by the service
            if((playlist != null) && (audioService != null))
            {
                // There are three cases. If the service holds a non-empty list with the same
                // content, the activity adopts the service's instance. If it holds a non-empty
                // list with other content, neither branch runs and the service keeps its list. If
                // its list is null or empty, it is given the activity's list.
                Playlist curr = audioService.getPlaylist();
                if((curr != null) && (curr.size() != 0))
                {
                    if (playlist.isSamePlaylist(curr))
                    {
                        // Use the service's copy of the playlist
                        playlist = curr;
                        // Each time this class hands the service a list or reuses the service's
                        // list, startIndex is reset to 0 and auto-play is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // This is cached in the adapter, update the adapter's copy
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(curr);
                        }
                    }
                }
                else
                {
                    // If the service current playlist is empty just replace it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent takes precedence over pendingAutoPlay. Both
                // are cleared so auto-play happens only once, and this block runs only when both a
                // playlist and a service exist.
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

            // The icons are refreshed after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn)
        {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects audio_cache.dat as the active cache and then merges this screen's
     * Audio543567_cache.dat into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge("Audio543567_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn)
        {
            // Clears the bound flag and any pending action; audioCache itself is left as it was.
            cacheBound = false;
            pendingAction = null;
        }
    };

    private boolean cacheBound;

    /**
     * Toggles the current time view on each tick. With blinkOn false, as it starts, the first tick
     * hides the text and the second shows it again. stopBlink stops the timer and leaves the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null)
            {
                if(blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Convenience method for retrieving the preferences object used to save
     * and restore the playlist modes.
     */
    private SharedPreferences prefs()
    {
        // Mode 0 is Context.MODE_PRIVATE. The file holds the PLAYLIST_MODE and REPEAT_MODE keys
        // written by setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * Broadcast receiver for the AudioService.
     * This class is used to handle messages coming from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped unless the service's playlist has the same content as the
            // activity's, so updates about another screen's list never touch these controls.
            String action = intent.getAction();

            // We're looking for intents that apply to the current playlist only.
            if(!isCurrentPlaylist())
                return;

            if("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state)
                {
                    // Stopped clears a shown track or error title to an empty string, but leaves
                    // the no_track text as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        // Just in case we missed the prepared message reset controls
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position while the next track loads.
                    case Preparing:
                        if(audioService != null)
                            setTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration.
                    int time = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }
            else if("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Null or empty text becomes the no_track string. Otherwise, if the service is
                // stopped and the title shows something other than no_track, the title is blanked,
                // so a stopped service announcing a new title leaves an empty title.
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                if((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTitle(text);
            }
            else if("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved playlist was read back. The handler swaps it in, keeps the current modes,
            // connects it to the service, rebuilds the list and writes it out again.
            if("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if our current list matches the service's current list
                // before the playlist is replaced.
                boolean wasPlayingCurrentPlaylist = true;
                // This is decided before the playlist is replaced. A null service counts as not
                // playing this list, while a service whose playlist is null counts as playing it,
                // so the new list is handed over below.
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    wasPlayingCurrentPlaylist = false;
                }

                // Repeat and shuffle modes could have changed
                // after saving, but before loading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded playlist through a static slot rather than through
                // the intent. A null there leaves everything as it was.
                final Playlist newPlaylist = Audio543567_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // connectPlaylist runs before setupList, so the service's current index and
                    // player state are already copied into the new list when the rows are drawn.
                    connectPlaylist(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // savePlaylist writes the list back straight away and also stores it in the
                    // manager's static slot.
                    savePlaylist();

                    // Hands the list over again only when the service was playing the old copy;
                    // connectPlaylist may already have done so.
                    if((wasPlayingCurrentPlaylist) && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if(audioService != null)
                    {
                        if(isCurrentPlaylist())
                        {
                            if(audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if(blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            else if("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is rebuilt from the track
                // resources.
                expandPlaylist();
                return;
            }
            else if("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED but without a save, because expandPlaylist asks the
                // manager to save after expanding. The refresh progress is hidden whether or not a
                // playlist arrived.
                boolean wasPlayingCurrentPlaylist = true;
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    wasPlayingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio543567_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    connectPlaylist(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if((wasPlayingCurrentPlaylist) && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String str = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if(str != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect, which is to end the refresh progress.
                    PlaylistStatus msg = PlaylistStatus.valueOf(str);
                    switch (msg)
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

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track when the service was playing the same content.
     */
    private void connectPlaylist(Playlist newList)
    {
        // Does nothing unless both the service and newList exist. If the service's list is not
        // identical to the activity's and has other content, the method returns early and the
        // service keeps its list. For the same content, the current index comes from the service's
        // list; if that index is -1 or points at an item other than the service's current item,
        // the item is looked up in newList, first by item and then by uri. For example, if the
        // service's current item sits at index 2 of newList, newList's current index becomes 2.
        if ((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                // Playlist.prepare is called before any comparison. A list identical to the
                // activity's skips the index search and only receives the service's player state.
                Playlist.prepare();
                if(!servicePlaylist.isIdentical(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newList))
                        return;

                    int i = servicePlaylist.getCurrentIndex();
                    if ((i == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            i = newList.indexOf(item);
                            if (i == -1)
                                i = newList.indexOfUri(item.uri);
                        }
                        else
                        {
                            i = -1;
                        }
                    }

                    // An index of -1, or one outside newList, leaves newList's current index
                    // untouched.
                    if (newList.isValidIndex(i))
                        newList.setCurrentIndex(i);
                }
                newList.playerState = audioService.getState();
            }

            // Reached when the service had no list or the lists matched. The service then holds
            // newList, with startIndex reset to 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar on each call and does nothing at all if the layout has none. With a
     * bound service playing this playlist, it enables seeking, fills in the position, duration and
     * title, starts the once-a-second progress refresh while playing, and installs the seek
     * listener. Otherwise it resets every control to the no_track state.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService != null) && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    // The bar's maximum is the track duration. The title below keeps any text
                    // already shown, such as an error message, and asks the service only when
                    // nothing or the no_track text is displayed.
                    seekBar.setMax(audioService.getDuration());

                    // Get the most recent title.
                    if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTitle(audioService.getNowPlayingText());

                    int time = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 from the service is shown as 0:00 with the bar at the
                    // start; the duration below follows the same rule.
                    if(time != -1)
                    {
                        seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeText);
                    time = audioService.getDuration();
                    timeText = "0:00";
                    if(time != -1)
                    {
                        timeText = TimeFormatter.format(time);
                    }
                    setTotalTime(timeText);

                    // progressRunnable posts itself again each second for as long as the service
                    // reports that it is playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user cause a seek. The service is asked to seek only
                        // when this playlist is current, but the time label follows the thumb
                        // whenever a service exists.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // audioService is not null here, because the enclosing branch checked it.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible. If currentTimeView has not been looked up yet,
     * nothing happens.
     */
    private void stopBlink()
    {
        if((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar only when no reference is cached, then zeroes it and the current time
     * text.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Updates the seek time during playback and queues itself again
     * every second while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // A position of -1 sets the bar to -1 and the text to 0:00. Once the service stops playing
        // or the reference is null, no repost happens and the loop ends.
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Puts the playlist in the manager's static slot before starting the SAVE action, so the
     * manager works on this list. Only the file name, Audio543567_playlist.json, travels in the
     * intent.
     */
    private void savePlaylist()
    {
        final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
        final String PLAYLIST_SAVE_FILENAME = "Audio543567_playlist.json";

        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.SAVE", null, this,
                Audio543567_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_SAVE_FILENAME);

        Audio543567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio543567_playlist.json. interval is sent as the maximum age in
     * milliseconds: 86400000 is one day, and onCreate passes 0 when track info must be shown
     * again. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long interval)
    {
        final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
        final String PLAYLIST_SAVE_FILENAME = "Audio543567_playlist.json";
        final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.LOAD", null, this,
                Audio543567_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_SAVE_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, interval);
        startService(intent);
    }

    /**
     * Builds share text for an item. With a title, any album, artist and year follow in brackets,
     * joined by commas: title Song, no album, artist Band and year 1999 give Song (Band, 1999).
     * Remote items add a space and the uri. Without a title the uri alone is used, and a null item
     * gives empty text. In every case the result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if( (title != null) && (title.length() > 0) )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");

                    if (hasAlbum)
                        builder.append(album);

                    if (hasArtist)
                    {
                        if (hasAlbum)
                            builder.append(", ");
                        builder.append(artist);
                    }

                    if (hasYear)
                    {
                        if (hasAlbum || hasArtist)
                            builder.append(", ");
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                // Just use a space between the text and the link
                if (item.isRemote())
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields for dialog 2. Metadata other than the empty instance, compared
     * by reference, adds the song title after two line breaks. It also builds a status block of
     * online or offline state, listener counts and bitrate, one entry per line, using the platform
     * line separator.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        String shoutcast;

        if((metadata != null) && (metadata != TrackMetadata2.empty()))
        {
            String CR = System.getProperty("line.separator");
            boolean needWhiteSpace = (metadata.getSongTitle().length() > 0);
            if(needWhiteSpace)
                trackInfoTitle = item.title + CR + CR + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            String status;
            // A status of 0 is shown as offline and any other value as online.
            if (metadata.status != 0)
                status = getString(R.string.metadata_status_online);
            else
                status = getString(R.string.metadata_status_offline);

            status += CR + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            status += CR + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += CR + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += CR + getString(R.string.metadata_bitrate, metadata.bitrate);
            shoutcast = status;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when fetched info is ready. The task and pending item are cleared at once, so a
     * progress dialog cancel that arrives before the posted runnable finds no task and does
     * nothing. The runnable then removes progress dialog 3, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showConfirmAndRun(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    showTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's uri was still allowed by
                    // isNewHtml.
                    String second = "Invalid 7.html";
                    if(isNewHtml(item.uri))
                    {
                        second = "Valid 7.html";
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", second);
                }
            });
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated to the shared static gate with the key none.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Returns audio_event, which is the lowercased type followed by _event.
     */
    static private String eventName()
    {
        String str = "Audio".toLowerCase();
        return str + "_event";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio543567_activity_title);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll. Does nothing if the recycler is not set.
     */
    private void setupList()
    {
        if(recyclerView == null)
            return;

        // If we already have an adapter just swap the data.
        // Otherwise create a new adapter.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543567));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        // Auto-play runs only when both a playlist and a service exist. Without them,
        // autoPlayTrack and pendingAutoPlay wait for onServiceConnected.
        if((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A paused service on this same content is left paused.
                if(audioService.isStopped() || (audioService.isPaused() && !currentList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no queued track and no pending auto-play, there is nothing to start.
                if (!pendingAutoPlay)
                    return;

                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !currentList))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * An argument of -1 asks for the toolbar theme's text colour; if that theme attribute does not
     * resolve, accentColor keeps its previous value. tintColor starts as the accent and becomes
     * the theme's secondary colour for it when the theme exists. Playback buttons and the time and
     * title texts take the accent, while the shuffle and repeat indicators take the tint, which
     * updateShuffleIcon and updateRepeatIcon also use for their off states.
     */
    private void applyAccent(int aColor)
    {
        int color = aColor;
        if (aColor == -1)
        {
            int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tid != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tid));
                accentColor = color;
            }
        }
        else
            accentColor = color;

        tintColor = accentColor;
        int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tid != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tid), accentColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        image = findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    @Override
    protected final void applyColors(int bgColor, int fgColor)
    {
        // A background of -1 leaves the control bar's colour unchanged. The foreground goes to
        // applyAccent, where -1 means the theme colour.
        if (bgColor != -1)
        {
            backgroundColor = bgColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if(view != null)
                view.setBackgroundColor(backgroundColor);
        }

        applyAccent(fgColor);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist, cache and
         * service through it.
         */
        Audio543567 activity;

        /**
         * Runs off the main thread and returns true when any cache entry changed. For each
         * playlist item known to the cache, the cached flag is dropped when caching is off or the
         * file is absent. A DOWNLOADED entry is flagged if its file exists and reset to NONE
         * otherwise. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... v)
        {
            Playlist list = activity.playlist;
            boolean result = false;
            if((list != null) && (activity.audioCache != null))
            {
                boolean syncAllowed = CacheSettings.isCacheEnabled();
                boolean autoAllowed = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // The service's current item is used only when the service holds this same
                    // playlist; otherwise items are compared against AudioItem.empty().
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    for (int i = 0; (i < cnt) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean playing = item.isSameAs(playingItem);

                        if (activity.audioCache.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCache.getItem(key);
                            if (cacheItem.cached)
                            {
                                if (!(syncAllowed && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCache.setItemFlag(key, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (syncAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCache.setItemFlag(key, true);
                                else
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries go to the download queue only when auto download is
                            // enabled and the item is downloadable and not a live stream.
                            if (autoAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCache.enqueueDownload(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !playing))
                            {
                                activity.audioCache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Match the cache state of the service's current track
                        if(isSameList && playing)
                        {
                            // If the service is streaming the current item of this list, its entry
                            // becomes STREAMING; if paused, it becomes PAUSED; if stopped, it is
                            // left as it was.
                            if(activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service, only the flag and file checks run, and states such
                    // as PLAYING are left untouched.
                    int cnt = activity.playlist.size();
                    for (int i = 0; (i < cnt) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        if (activity.audioCache.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCache.getItem(key);
                            if (cacheItem.cached)
                            {
                                if (syncAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCache.setItemFlag(key, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (syncAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCache.setItemFlag(key, true);
                                else
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCache;
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Refresh the list if the cache was updated
            if(!isCancelled() && result && (activity.recyclerView != null))
            {
                // The rows are redrawn only when the background pass changed something and the
                // task was not cancelled.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a bound cache and a non-empty file name whose path, as given by getItemPath,
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCache != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCache.getItemPath(fileName)).exists();
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // onCreate also loads a banner into this same layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio items for the current modes. Shuffle maps SEQUENTIAL to off and anything
     * else to on. Repeat maps ONE_TRACK to single, ALL_TRACKS to all and any other mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the current modes for repeat and shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                boolean shuffleOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                item = submenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // With showShareIcon set, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if(showShareIcon)
        {
            item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshEnabled is set, and a progress request queued
        // before the menu existed is shown now.
        if(refreshEnabled)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so setupList can scroll the
                // rebuilt list back to it.
                saveScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio543567_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543567");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one, handled stays false and the item
                // goes to the superclass.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Shuffle choices apply even without a playlist, because setShuffleMode checks for one
            // itself.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    // Create the stop message and send to audio service
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes first from a prepared service: the listening_to wording around
                // its now-playing text, unless that is the no_track text, plus the uri for a
                // remote item. Without a prepared service, the activity playlist's current item
                // goes through buildListeningText. The label from LabelResolver is the last
                // resort.
                String text = "";
                if(audioService != null && audioService.isPrepared())
                {
                    String np = audioService.getNowPlayingText();
                    if((np != null) && (np.length() > 0) && !np.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, np);

                    AudioItem current = audioService.getCurrentItem();
                    if((current != null) && current.isRemote())
                    {
                        // Just use a space between the text and the link
                        if(text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index given in onCreateItemContextMenu, and the group
        // id selects the action. An id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 opens progress dialog 3, and onPrepareDialog then starts the info fetch for
        // pendingTrackItem.
        if(groupId == 6)
        {
            // Track info
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 set a ringtone, a notification sound or an alarm sound. When system
            // settings may not be written, the request is parked and the user is sent to the
            // settings screen first.
            case 1:
            {
                if(showRingtone)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2:
            {
                if(showNotification)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3:
            {
                if(showAlarm)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4:
            {
                if(showShare)
                {
                    // Shares one item's text. With no playlist, or no item at the index, a toast
                    // is shown instead of the share sheet.
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null)
                        {
                            String text = buildListeningText(selected);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if(intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Download, then play. A play intent for AudioService carries the index, playlist id,
            // manager prefix, title and a second PendingIntent that reloads the saved playlist.
            // The play intent is wrapped in a PendingIntent and handed to the cache with the
            // download request: directly when the cache is bound, otherwise in a DOWNLOAD intent
            // with AUTOPLAY set. Fresh request codes from IdGenerator keep each PendingIntent
            // distinct, because the platform treats intents that differ only in extras as the same
            // PendingIntent.
            case 11:
            {
                // Download, then play
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if(list != null)
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543567_PlaylistManager.getPrefix());
                        if((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);

                        Intent loadIntent = Audio543567_PlaylistManager.createLoadIntent(this, "Audio543567_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null)
                        {
                            if(audioCache != null)
                            {
                                audioCache.download(selected.uri, false, true, service);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio543567_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543567");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only. The item is queued directly when the cache is bound and otherwise
            // sent as a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable
            // items are skipped.
            case 12:
            {
                // Download to cache
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if(audioCache == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCache.enqueueDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache; without it this choice does nothing.
                if((playlist != null) && (audioCache != null))
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                        audioCache.cancelDownload(selected.uri);
                }
                break;
            }
            // Both groups start the track at the chosen index.
            case 14:
            case 15:
            {
                playTrack(itemId);
                eventName();
                getString(R.string.Audio543567_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543567");
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16:
            {
                // Pause
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                // Stop
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Start from the beginning. For the current track, the service seeks to 0. For any
            // track, the cache's stored size for its uri is reset to 0 when the cache is bound,
            // and the rows are redrawn if either of these happened.
            case 18:
            {
                // Start from the beginning
                if((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCache != null)
                            audioCache.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if(audioCache != null)
                    {
                        audioCache.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Removes the item from the cache: directly when the cache is bound, otherwise by a
            // DELETE intent.
            case 19:
            {
                // Delete from cache
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        if(audioCache == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCache.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its guard did nothing.
        return true;
    }

    /**
     * For dialog 3, this picks how track info is fetched. A live stream queries its status page
     * unless isNewHtml rejects the uri, in which case empty metadata is shown at once. An asset is
     * read through an AssetFileDescriptor, and anything else goes to StreamInfoTask with the uri.
     * For dialog 2, it copies the stored fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // Ask the stream for its status unless its page failed before.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio543567TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showConfirmAndRun(item, TrackMetadata2.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataCallback listener = new Audio543567TrackInfoMetadataCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String prefix = (playlist != null) ? playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the uri with a
                        // slash: folder tracks and uri a.mp3 give tracks/a.mp3. With no folder,
                        // the uri is used as it is.
                        String path = ((prefix != null) && !"".equals(prefix)) ? prefix + "/" + uri : uri;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // When opening fails, the fallback info is posted so it runs after the
                        // dialog has finished preparing.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio543567TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // Reached when dialog 3 opens with no pending item. A posted runnable reports that
            // info is unavailable, and the case is logged.
            if (handler != null)
            {
                handler.post(new Audio543567TrackInfoUnavailableRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        else if(id == 2)
        {
            // Fills the dialog only while showingTrackInfo is set and the view exists. Each field
            // shows its heading, line and text when non-empty and hides all three otherwise.
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    String text = (trackInfoTitle != null && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through a post, so it runs after this
                        // preparation returns, and only when there is a description to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption and removes
                // the dialog, so the next showDialog(3) builds a new one. If the task has already
                // been cleared, cancelling does nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();

        // Play hands the activity's list to the service and asks it to play the list's current
        // index, or index 0 when there is no list.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int trackIndex = 0;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio543567_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543567");
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                // Create the pause message and send to audio service
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                // Create the stop message and send to audio service
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // Previous and next go through the service when it holds this list; otherwise only the
            // activity list's index moves and the rows are redrawn. When isCurrentPlaylist is
            // true, audioService is not null.
            if(isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity list and the service list, shuffling each for SHUFFLE,
     * then updates the icon, persists the mode and shows msg if given. The service list is
     * shuffled only when its order differs from the activity list's. When both hold the same
     * instance, as after onServiceConnected adopts the service's copy, that list was just shuffled
     * and is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        Playlist.ShuffleMode newMode = mode;

        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist  = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if(playlist != null)
                    shuffle = (!servicePlaylist.hasSameOrder(playlist));
                if(shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences sp = prefs();
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next savedShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            // The off state uses the plain icon in the tint colour; the shuffle state keeps the
            // current drawable and uses the accent colour.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity list, updates the icon, persists the
     * mode under REPEAT_MODE and shows msg if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences sp = prefs();
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = findViewById(R.id.indicator_repeat);
        if(image != null)
        {
            // OFF shows the plain icon in the tint colour, ONE_TRACK shows the single-repeat icon
            // in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour.
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Convenience method to retrieve the shuffle mode saved in the application
     * preferences.
     *
     * @return The playlist shuffle mode.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        SharedPreferences sp = prefs();
        Playlist.ShuffleMode mode = null;
        if(sp != null)
        {
            // Falls back to SEQUENTIAL when the key is absent, so null is returned only when
            // prefs() gives null. valueOf throws for a stored name that is not a ShuffleMode.
            String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Convenience method to retrieve the repeat mode saved in the application
     * preferences.
     *
     * @return The playlist repeat mode.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        SharedPreferences sp = prefs();
        Playlist.RepeatMode mode = null;
        if(sp != null)
        {
            // Falls back to OFF when the key is absent. As above, null only comes from a null
            // preferences object, and an unknown stored name throws.
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The saved preference wins. Only when it is null does the result come from the activity list,
     * then from the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = savedShuffleMode();
        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode: saved preference, then the activity list, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = savedRepeatMode();
        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the playlist index as its item
     * id and a group id that names the action: 6 for track info (added only when the item exists),
     * 1 for ringtone (needs telephony), 2 for notification sound, 3 for alarm sound and 4 for
     * share, each behind its show flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(showRingtone && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(showNotification)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarm)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if(index < 0)
            return;

        playTrack(index);
        eventName();
        getString(R.string.Audio543567_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543567");
    }

    /**
     * Marks the index as current in the activity list, then plays it through the service if the
     * adapter has an item there and a service reference exists. The service receives the list and
     * a play intent. When the service is not bound, the same intent is used to bind and the method
     * returns, because onServiceConnected then calls updateControls.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter can be missing if the list was never set up.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTitle look it up again.
            titleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Returns false for a null uri or for the uri last marked bad, and true otherwise.
     */
    private boolean isNewHtml(String uri)
    {
        // Skip a page that has already been flagged as bad.
        if((uri == null) || uri.equals(lastBadHtml))
            return false;

        return true;
    }

    /**
     * Scrolls to the row that saveScroll stored under listIndex in the activity's own preferences,
     * or to row 0 if none was saved.
     */
    private void restoreScroll()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveScroll()
    {
        if(layoutManager == null)
            return;

        // Uses the first completely visible row, or 0 when no row is fully visible. The playlist's
        // player state and current index are stored alongside it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name() );
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track info fields, dialog state, refresh flags and status text under the keys
     * that onCreate reads back. The dialog's scroll offset is taken from its scroll view only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            if((trackInfoView != null))
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if(scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this list. For
     * example, while another screen's list is playing, playing is true but isCurrentPlaylist is
     * false, so play stays visible.
     */
    private void updatePlayButtons(boolean playing)
    {
        // Show pause only while our playlist is the one playing
        boolean sameplayer = (playing && isCurrentPlaylist());
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(sameplayer)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(sameplayer)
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
     * Returns true when the service holds a playlist with the same
     * content as this activity's playlist.
     */
    private boolean isCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * These setters look up the view once and cache it. With no such view in the layout, they only
     * skip the update.
     */
    private void setCurrentTime(String s) {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTime(String s) {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setTitle(String s) {
        // statusText is updated even when the title view is absent, so later comparisons still see
        // the latest text.
        statusText = s;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(s);
        }
    }

    private void showToast(String msg)
    {
        if((msg != null) && (msg.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * handles a cancel of the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setRingtoneWithPermission. When the
     * storage permission was granted, each maps to the matching RingtoneManager type. The pending
     * request is cleared afterwards in every case, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * On API 23 and above, writing system settings needs the user's grant, which is checked by
     * Settings.System.canWrite. On earlier versions it is always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Parks the request, then asks the user. OK opens the system write settings screen for this
     * package with request code 50, which onActivityResult picks up. Cancel, back or any other
     * button drops the pending request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // If the grant was given on the settings screen, the parked request continues with the
            // storage permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if(pendingType != -1 && pendingTrack != -1)
                    setRingtoneWithPermission(pendingType, pendingTrack);
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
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
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            // This device has no telephony
            result = false;
        }

        return result;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the system prompt asks for
     * it, using the menu group as the request code, and onRequestPermissionsResult finishes the
     * job. With it, the group is mapped to a RingtoneManager type: 1 and 2 equal TYPE_RINGTONE and
     * TYPE_NOTIFICATION, while 3 becomes TYPE_ALARM, whose value is 4.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543567.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        int settingsType;
        switch (type)
        {
            case 1:
            case 2:
            case 3:
                settingsType = type;
                if (type == 3)
                    settingsType = RingtoneManager.TYPE_ALARM;
                setRingtone(index, settingsType);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a ringtone is requested on a device without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        if(!isExternalStorageMounted())
        {
            String t = getRingtoneLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, t);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if(item != null)
            {
                final boolean liveStream = item.type.isLiveStream();

                if(liveStream)
                {
                    String t = getRingtoneLabel(type);
                    String msg = getString(R.string.unable_to_set_live_stream, t);
                    Toast.makeText(Audio543567.this, msg, Toast.LENGTH_LONG).show();
                }
                else if((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(Audio543567.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Start a service to do the work
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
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
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
            return true;

        return false;
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; callers
     * here only pass mapped types.
     */
    private String getRingtoneLabel(int type)
    {
        String result;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result =  getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    /**
     * Requests a rebuild from the track resources. An expander set up with the key, AUTOMATIC mode
     * and the current modes builds a playlist that goes into the manager's static slot. The EXPAND
     * intent carries the resource ids and asks for a save to Audio543567_playlist.json afterwards.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and refresh progress shows in
     * the meantime.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.action.EXPAND",
                null,
                context,
                Audio543567_PlaylistManager.class);

        String prefixKey = "Audio543567/playlist_80";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = prefixKey;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Audio543567_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543567_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543567_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543567_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543567_track_types);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543567_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543567_activity_title);

        // The control bar is a ViewStub filled with music_controls. NO_ID leaves the inflated view
        // with the id from its layout, and the stub is hidden if inflation returns null.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if(musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View result = musicControls.inflate();
            if(result == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used directly here, so audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean showingTrackInfoNow = false;
        // Restores what onSaveInstanceState stored. A pending track item counts as track info
        // being shown, which for an expandable playlist makes the load below use an age limit of
        // 0.
        if(savedInstanceState != null)
        {
            showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoNow;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                showingTrackInfoNow = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh create, so recreating the activity does not
        // restart a track.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with a
        // one-day age limit or 0 if track info must be shown again, and a plain playlist is built
        // from the resources at once and shown. When the manager is busy, its broadcast will
        // deliver the list, and refresh progress shows while it expands.
        if(!Audio543567_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543567_track_types,
                    R.array.Audio543567_track_files);
            if(playlistExpandable)
            {
                refreshEnabled = true;
                // Reload right away when track info has to be shown again
                loadPlaylist((!showingTrackInfo && !showingTrackInfoNow) ? 86400000L : 0L);
            }
            else
            {
                String prefixKey = "Audio543567/playlist_80";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = prefixKey;
                expander = expander.addTracks(this,
                        R.array.Audio543567_track_files,
                        R.array.Audio543567_track_titles,
                        R.array.Audio543567_track_descriptions,
                        R.array.Audio543567_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                setupList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543567_track_types,
                        R.array.Audio543567_track_files);
                refreshEnabled = playlistExpandable;
            }

            if(Audio543567_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // The display rotation is recorded at creation.
            rotation = display.getRotation();
        }

        // Applies the theme accent now that the control bar exists.
        applyAccent(-1);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service with a START intent unless it is bound or a bind is pending, and
        // binds the cache service unless it is bound. It then registers the three receivers and
        // refreshes the controls, which run again when the service connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound)
        {
            if(!bindRequested)
            {
                bindRequested = true;

                Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Add broadcast receivers here
        if(audioServiceReceiver == null)
        {
            IntentFilter actions = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            actions.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actions.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            actions.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            actions.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");

            actions.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, actions);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter actions = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            actions.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");

            actions.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, actions);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter actions = new IntentFilter("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actions.addAction("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actions.addAction("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actions.addAction("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actions.addAction("com.mivorio.dev712412.app984435.Audio543567.PlaylistManager.broadcast.ERROR");

            actions.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, actions);
            }
        }

        updateControls();
    }

    @Override
    public void onPause()
    {
        // Saves the scroll position on every pause and resets retainingInstance.
        super.onPause();
        // Save the current scroll position
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, the manager's last status decides what happens. EXPANDED
        // rebuilds the list from the resources again, SAVED reloads the saved file with a one-day
        // limit, and any other status leaves the list as it is.
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio543567_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding. The
        // steps after that undo onStart: cancel the cache sync, unbind both services, unregister
        // the receivers, stop the blink, drop the cached views and end refresh progress.
        if(playlistExpandable && !Audio543567_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if((serviceBound))
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer is started again by the service connection on the next start.
        stopBlink();
        // stopBlink stops the timer only when the time view is cached, so the timer is stopped
        // here as well.
        if(blinkTimer != null)
            blinkTimer.stop();

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
}
