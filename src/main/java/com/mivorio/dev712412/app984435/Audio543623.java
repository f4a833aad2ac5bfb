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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so every user action on the list or on the controls is routed through
 * methods of this class.
 */
public class Audio543623 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener

{
    /**
     * The shuffle and repeat keys live in the shared file returned by getActivityPreferences and
     * are written by applyShuffleMode and applyRepeatMode; the next three keys go to the
     * activity's own getPreferences file and are written by saveListState.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_SCROLL_POSITION = "listIndex";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Obtained in onCreate. The three receivers below are registered on it in onStart and
     * unregistered in onStop, and each is null whenever it is not registered, which is what the
     * null checks in both methods rely on.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only by playerConnection.onServiceConnected and cleared in onDestroy; onStop unbinds the
     * service but keeps this reference. Binding is asynchronous, so every use checks for null
     * first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an explicit action intent, except the keep action,
     * which then does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist; // The master playlist

    private int pendingRequestCode = -1;    // Code used when requesting permission to write settings
    private int pendingItemId = -1;         // Id of track item when requesting permission to write settings
    /**
     * Passed to LabelResolver.getLabel to build the fallback share text when neither the service
     * nor the playlist gives any text.
     */
    int lastIndex = -1;

    /**
     * Holds the refresh action only while needRefreshAction keeps it in the options menu; null
     * otherwise, and then startRefreshSpinner records the request in progressActionPending instead
     * of expanding anything.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu
     * replays the request, and the flag is saved across restarts under START_PROGRESS_KEY.
     */
    private boolean progressActionPending;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the options menu;
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Starting tint values; applyThemeColors keeps them unchanged when it is given -1 and no
     * toolbar theme resolves.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * Last status bar color passed to applyColors, painted as the background of the music
     * controls.
     */
    private int controlsBackgroundColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so comparisons
     * against the no_track string and the saved instance state still see it.
     */
    private String statusText;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;          // Current player type
    /**
     * One toast reused by showToast, so each new message replaces the text of the toast already
     * created.
     */
    private Toast statusToast = null;
    /**
     * Whether the track resource arrays describe a playlist that has to go through
     * Audio543623_PlaylistManager; saved across restarts and checked again in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by refreshPlaylistAdapter or by onServiceConnected, whichever runs first with both
     * a playlist and a bound service.
     */
    private boolean pendingAutoPlay;        // Play the first track once the playlist is ready
    /**
     * -1 means no request. Read from the launching intent only on a fresh start, never from a
     * restored state, and cleared once handled.
     */
    private int autoPlayIndex = -1;         // Index of track to autoplay (from the launching intent)
    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while the
     * connection is still pending; serviceBound is set on connect and cleared on disconnect or
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean ready = true;

    /**
     * Static, so a single gate is shared by every instance of this activity.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingLoader;

    /**
     * Created with the thread that constructs the activity, so runnables posted to it run there;
     * used to defer dialog changes out of onPrepareDialog and out of the lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, reset to 0 for each new result and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; written by fillTrackInfo and saved in the instance
     * state so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved under
     * GETTING_TRACK_INFO_KEY so a restarted activity knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Compared with an item's uri by isUnseenTrackInfo; a live stream whose uri equals this value
     * is not fetched again and shows empty metadata instead.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved across restarts.
     */
    boolean showingTrackInfo;

    /**
     * Keys for the instance state Bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_TRACK_INFO_HTML_KEY = "LastBad7Html";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids for the managed dialogs: ALBUM_INFO_DIALOG is the progress dialog whose preparation
     * starts the lookup, TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int ALBUM_INFO_DIALOG = 3;

    /**
     * Shows progress in the refresh action by expanding its action view. When the menu has not
     * been created yet, the request is remembered instead and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        boolean waitingForRefresh = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            waitingForRefresh = true;
        }
        // False when the spinner was shown at once, true when it still waits for the options menu.
        progressActionPending = waitingForRefresh;
    }

    /**
     * Collapses the refresh action view and forgets any pending request, so a later menu creation
     * does not start the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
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
        return getString(R.string.Audio543623_activity_title);
    }

    /**
     * A status bar color of -1 leaves the controls background unchanged, while the action bar
     * color always goes to applyThemeColors, where -1 means the tint comes from the toolbar theme.
     */
    @Override
    protected final void applyColors(int statusBarColor, int actionBarColor)
    {
        if (statusBarColor != -1)
        {
            controlsBackgroundColor = statusBarColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(actionBarColor);
    }

    /**
     * Tints the player controls. An activeColor of -1 takes the active tint as the text color of
     * the toolbar theme; without a theme the previous activeTintColor stays.
     * Shuffle and repeat get the inactive tint, which a theme derives from the active one.
     */
    private void applyThemeColors(int activeColor)
    {
        if (activeColor == -1)
        {
            // Is there a theme for this activity?
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // Get the text color of the theme
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getTextColor(themedContext);
                activeTintColor = activeColor;
            }
        }
        else
        {
            activeTintColor = activeColor;
        }

        // Both tints start equal. With a toolbar theme the inactive tint becomes the theme's
        // secondary color derived from the active one; without a theme shuffle and repeat get the
        // same tint as the other controls.
        inactiveTintColor = activeTintColor;
        // Is there a theme for this activity?
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Get the secondary color of the theme
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveTintColor = ThemeUtils.getSecondaryColor(themedContext, activeTintColor);
        }

        // Each control is tinted only if found, since the controls layout may not have been
        // inflated.
        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeTintColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeTintColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeTintColor);
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared static gate whether ads may show for this activity, passing the "none"
        // key.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final void loadAds()
    {
        // The base class loads its ads first, then the banner goes into contentAdLayout.
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when the user returns from the system write-settings page. The grant is read again with
     * canWriteSettings rather than from resultCode; if granted and a request is stored, the flow
     * continues with the storage permission step, otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
            break;
        }

        // Every request code, handled here or not, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play, pause and stop do nothing until the service is bound;
     * previous and next still move the local selection when the service plays another playlist or
     * none.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        String eventName;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Before playing, the service is pointed at the master playlist and told to start
                // at the playlist's current index, or 0 when there is no playlist, with player
                // type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(play);

                // Post play event
                eventName = getEventName();
                String actTitle = getString(R.string.Audio543623_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543623");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev)
        {
            // Only when the service holds this same playlist is the previous command sent to it;
            // otherwise only the list cursor moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlayingThisPlaylist())
            {
                Intent previous = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previous);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL marks the advance as a user action when the playlist picks the next
                    // track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode;
            String message;

            // Toggles between the two modes; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL, and each switch shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            applyShuffleMode(mode, message);
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;
            String message;

            Playlist.RepeatMode rep = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode; a mode outside these three changes nothing.
            switch (rep)
            {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                applyRepeatMode(mode, message);
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                applyRepeatMode(mode, message);
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                applyRepeatMode(mode, message);
                break;
            default:
                break;
            }
        }
    }

    // Initialize the activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and the list, restores the saved state, then picks the playlist
        // source: the playlist manager service when the tracks are expandable, the resource arrays
        // directly when not, or nothing yet when the manager is already busy and will broadcast
        // its result.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543623_activity_title);

        // Set when track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;

        // The stub is replaced by the music_controls layout; an inflated id of -1 leaves the
        // inflated root with its own id from the layout.
        ViewStub controlsPlaceholder = findViewById(R.id.music_controls);
        if (controlsPlaceholder != null)
        {
            controlsPlaceholder.setLayoutResource(R.layout.music_controls);
            controlsPlaceholder.setInflatedId(-1);
            View inflated = controlsPlaceholder.inflate();
            if (inflated == null)
            {
                controlsPlaceholder.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // without looking them up each time.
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

        // Setup previous/next buttons
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Setup shuffle/repeat indicators
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Setup activity
        // Define the needed views
        playlistView = findViewById(R.id.recycler);

        // HasFixedSize() allows recycler view to optimize itself
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        // Attach the layout manager to the recycler view
        playlistView.setLayoutManager(layoutManager);

        // Restore state if possible
        if (savedInstanceState != null)
        {
            // Restore info
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // restoringTrackInfo starts from the showing flag and is also set when a lookup was
            // pending; either way the expandable playlist is then loaded with a max age of 0
            // below.
            showingTrackInfo = restoringTrackInfo;

            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_TRACK_INFO_HTML_KEY);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title is shown again; it also decides in updatePlayerControls whether the
            // title is refreshed from the service.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the spinner and refresh action flags; playlistExpandable may be computed
            // again below when the manager is idle.
            progressActionPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent me = getIntent();
        // The launching intent is read only on a fresh start, so a configuration change does not
        // replay an autoplay request.
        if (me != null && savedInstanceState == null)
        {
            autoPlayIndex = me.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = me.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay starts false on every creation of the activity.
        pendingAutoPlay = false;

        // Load the playlist if possible
        if (!Audio543623_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded asynchronously; the result comes back through
            // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543623_track_types,
                    R.array.Audio543623_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist
                long maxAge;
                // When the track info dialog was up or being fetched, 0 is passed as the max age
                // instead of 86400000 ms, which is 24 hours.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current shuffle and repeat modes, and the adapter is attached at once,
                // without a spinner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543623/playlist_134";
                Playlist.PlaylistExpander configured = expander.addTracks(
                        this,
                        R.array.Audio543623_track_files,
                        R.array.Audio543623_track_titles,
                        R.array.Audio543623_track_descriptions,
                        R.array.Audio543623_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = this.getClass().getName();
                playlist = configured.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is still loading or expanding from an earlier instance, so the playlist
            // will arrive by broadcast. On a fresh start the expandable flag is computed here;
            // after a restart the restored values stay.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543623_track_types,
                        R.array.Audio543623_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Determine whether we reloaded during the expand process
            if (Audio543623_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner again for an expansion that began before the restart;
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
                startRefreshSpinner();
            }
        }

        // Adjust volume to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Initialize theme colors using default
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids other than the two track info dialogs are passed to the base class.
        Dialog dialog = null;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView; onPrepareDialog fills it each time the dialog is
            // shown, and onSaveInstanceState reads its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    // Inflate and set the layout for the dialog
                    .setView(trackInfoView)

                    // Add action buttons
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Both ways of leaving the dialog clear showingTrackInfo, so a later
                            // restart does not show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case ALBUM_INFO_DIALOG:

            // Indeterminate progress dialog shown while the lookup started in onPrepareDialog
            // runs.
            ProgressDialog dlg = new ProgressDialog(this);
            dialog = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the lookup, forgets the item and removes the dialog, so the
                    // next showDialog creates and prepares it again; with no task running, cancel
                    // leaves those fields as they are.
                    if (trackInfoTaskRef != null)
                    {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;
                        removeDialog(ALBUM_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Is share enabled?
        if (showShareAction)
        {
            // Look for the share action
            MenuItem item = menu.findItem(R.id.share);

            // Is the menu item present?
            if (item != null)
            {
                // Ensure that share action displays as menu item
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Show share action as icon
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so startRefreshSpinner and stopRefreshSpinner can act on
        // it; a spinner requested before the menu existed starts now. Without the refresh action
        // the item is removed and the reference cleared.
        if (needRefreshAction)
        {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start refresh (if active)
            if (progressActionPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from MivorioActivity.createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The lookup task is cancelled, the pending item cleared and the blink timer stopped
        // before the base class tears the activity down.
        if (trackInfoTaskRef != null)
        {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackInfoItem = null;

        blinkRunnable.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, or reported unhandled, also go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int itemId = item.getItemId();

        // Shows only a toast; the list is not scrolled.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first so restoreListScroll can return to it once the
            // expanded playlist is attached.
            saveListState();
            expandPlaylist();

            // Post refresh event
            String eventName = getEventName();
            String actTitle = getString(R.string.Audio543623_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543623");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // The repeat items count as handled only when a playlist exists; otherwise they go to
            // the base class and no mode changes.
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.share)
        {
            // construct the share string
            String itemText = "";
            // With a prepared service the share text is its now-playing text, unless it is empty
            // or the no_track text, plus the item uri for a remote item. Example: a remote item
            // titled "Song" at uri U gives the listening_to text for "Song", a space and U.
            // Without a prepared service the local current item is described by
            // buildNowPlayingText.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    itemText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (itemText.length() > 0)
                    {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                itemText = buildNowPlayingText(playlist.getCurrentItem());
            }

            String shareString;
            // When no text could be built, the label for lastIndex fills the listening_to
            // template.
            if (itemText.length() == 0)
            {
                shareString = getString(R.string.listening_to, LabelResolver.getLabel(this, lastIndex));
            }
            else
            {
                shareString = itemText;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(sendIntent);
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            // Both shuffle items report unhandled, so the base class also receives them after the
            // mode has been applied.
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else
        {
            handled = false;
        }

        // The base class is consulted only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save state of list
        saveListState();

        retainingInstance = false;
    }

    /**
     * When coming back to an expandable playlist, ads are reset and the manager's last status
     * picks the next step: EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload if expandable
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio543623_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist when the manager is idle,
     * cancels the cache sync, unbinds both services, unregisters the three receivers, drops cached
     * views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio543623_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not clear audioService; the reference stays until onDestroy, and
        // playTrack binds again when it finds the service unbound.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Undo player control references
        trackTitleView = null;
        // Together with the title view, the seekbar is looked up again later: setTrackTitle,
        // updatePlayerControls and the Stopped broadcast find them by id when null, and
        // progressUpdater stops rescheduling while it is null.
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Prepares each managed dialog just before it shows. For TRACK_INFO_DIALOG the saved strings
     * are copied into the view; for ALBUM_INFO_DIALOG the lookup for pendingTrackInfoItem is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Check to see if there is a valid layout before trying to populate dialog
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    String titleText;
                    // A null or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        titleText = trackInfoTitle;
                    }

                    title.setText(titleText);
                }

                //region Artist

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, the trackInfoShoutcast text and description)
                // shows its heading, divider line and text only when its value is non-empty and
                // hides all three otherwise, so values cleared by fillTrackInfo make their
                // sections disappear.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Album

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Year

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Shoutcast

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                //endregion

                //region Description

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }

                //endregion
            }
        }
        else if (id == ALBUM_INFO_DIALOG)
        {
            // The item was set by onContextItemSelected or restored in onCreate; its type decides
            // which lookup runs.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                Playlist playlist = this.playlist;

                // Live streams are fetched with StreamInfoTask2 unless their uri equals
                // lastBadTrackInfoHtml, in which case the result dialog is shown at once with
                // empty metadata.
                if (item.type.isLiveStream())
                {
                    boolean needToFetchStreamInfo = isUnseenTrackInfo(item.uri);
                    if (needToFetchStreamInfo)
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543623TrackInfoDownloadListener(this, item));
                        trackInfoTaskRef = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    // Set the pending item
                    pendingTrackInfoItem = item;

                    // Assets are read through their asset file descriptor with AssetInfoTask;
                    // other items go to StreamInfoTask with their uri. Both report to the same
                    // callback.
                    MetadataCallback fileInfoListener = new Audio543623TrackMetadataCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        trackInfoTaskRef = assetInfoTask;

                        // Load the track info data
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the uri: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing or unreadable asset. The
                            // catch below clears the lookup and shows the item's own fields.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Clear the pending item
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;

                            // Posted rather than run inline, so the dialog change happens after
                            // onPrepareDialog returns.
                            if (handler != null)
                            {
                                handler.post(new Audio543623TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask fileInfoTask = new StreamInfoTask(fileInfoListener);
                        trackInfoTaskRef = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // There is no item to look up, so the progress dialog is removed with a toast and
                // the failure is logged.
                if (handler != null)
                {
                    handler.post(new TrackInfoNotFoundRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Toggle shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                boolean isNotShuffling = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem selected = shuffleMenu.findItem(isNotShuffling ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        // Toggle repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                MenuItem selected;

                Playlist.RepeatMode mode = getRepeatMode();
                int actionId;
                // Any mode not listed checks the off entry.
                switch (mode)
                {
                case OFF:
                    actionId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    actionId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    actionId = R.id.repeat_mode_all;
                    break;
                default:
                    actionId = R.id.repeat_mode_off;
                    break;
                }

                selected = repeatMenu.findItem(actionId);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission for one of the three sound request codes sets that sound for
     * pendingItemId; a denial, or an empty result from a cancelled request, sets nothing. The
     * stored request is cleared afterwards for every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the ringtone
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case REQUEST_CODE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the sound
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case REQUEST_CODE_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the alarm sound
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, including the live scroll position of a visible dialog, and the
     * spinner, refresh, expandable and title values that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate treats its presence as a lookup in
        // progress and loads the playlist with a max age of 0.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_TRACK_INFO_HTML_KEY, lastBadTrackInfoHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // Save track info selections
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, scrollY);
            }

        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, progressActionPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the receivers, all undone in onStop. The controls are
     * refreshed at the end; if the service is not yet known, they show the stopped state until the
     * player connection completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service to this activity (create and start the service)
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 0 go with the bind request; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create (and register) the local broadcast receivers
        IntentFilter intentFilter;

        // Each receiver is created and registered only when not already registered, so onStart can
        // run again without duplicates.
        if (audioServiceReceiver == null)
        {
            // Construct the desired broadcast intent filter
            intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Register the receiver with the broadcast service
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI
        updatePlayerControls();
    }

    // ContextMenuListener methods
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int positionIndex)
    {
        // Builds a row's context menu. Each entry's item id carries the row position and its group
        // id the action, which onContextItemSelected reads back. An invalid position gives an
        // empty menu.
        if (playlist == null || !playlist.isValidIndex(positionIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(positionIndex);

        // Add the context menu header (which contains the item title)
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, positionIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the context menu items
        if (ringtoneAllowed)
        {
            // The ringtone entry also needs a phone radio, as reported by hasCellularRadio.
            if (hasCellularRadio())
            {
                menu.add(GROUP_ID_RINGTONE, positionIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            menu.add(GROUP_ID_NOTIFICATION, positionIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(GROUP_ID_ALARM, positionIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(GROUP_ID_SHARE, positionIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // ItemClickListener methods
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        // Post play event
        String eventName = getEventName();
        String actTitle = getString(R.string.Audio543623_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543623");
    }

    /**
     * Runs a context menu action. The item id is the playlist position set in
     * onCreateItemContextMenu and the group id selects the action; any group handled here returns
     * true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the item id
        int id = item.getItemId();
        // NO_POSITION means no row is attached to the item.
        if (id == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case GROUP_ID_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    // The item is stored first because onPrepareDialog reads it to start the
                    // lookup.
                    pendingTrackInfoItem = audioItem;
                    showDialog(ALBUM_INFO_DIALOG);
                }
            }
            break;

        case GROUP_ID_RINGTONE:
            // Sound actions need write-settings access first: with it, the storage permission step
            // runs; without it, the request is stored and the user is sent to the system settings,
            // and onActivityResult resumes. Example: on API 23 without the grant, position 5 is
            // kept with REQUEST_CODE_RINGTONE until the user returns.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(REQUEST_CODE_RINGTONE, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
                }
            }
            break;

        case GROUP_ID_NOTIFICATION:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, id);
                }
            }
            break;

        case GROUP_ID_ALARM:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, id);
                }
            }
            break;

        case GROUP_ID_SHARE:
            {
                Intent sendIntent = null;
                if (shareAllowed)
                {
                    // construct the share string
                    String shareString;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // get the embedded share text (if any)
                            String itemText = buildNowPlayingText(audioItem);

                            // was there any embedded share text?
                            if (itemText.length() == 0)
                            {
                                // construct the default share string template
                                String itemTitle = LabelResolver.getLabel(this, lastIndex);
                                shareString = getString(R.string.listening_to, itemTitle);
                            }
                            else
                            {
                                shareString = itemText;
                            }

                            // create the send intent with the constructed share string
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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

                if (sendIntent != null)
                {
                    // Activate the send intent
                    startActivity(sendIntent);
                }
            }
            break;

        case GROUP_ID_CACHE_QUEUE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Only downloadable, non-live items are downloaded with autoplay; others
                        // are silently left alone.
                        if (audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so one created earlier for another track is not returned again
                                // with its old extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                // The play intent carries the track index, the playlist id, the
                                // manager prefix, an optional title and a PendingIntent that
                                // reloads the saved playlist file; it is then wrapped and handed
                                // over as the autoplay intent.
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543623_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio543623_PlaylistManager.createLoadIntent(this, "Audio543623_playlist.json");

                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise an explicit DOWNLOAD intent with the
                                    // same autoplay data starts the service.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    // Post play event
                                    String eventName = getEventName();
                                    String actTitle = getString(R.string.Audio543623_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio543623");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            break;

        case GROUP_ID_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    // Downloads without autoplay; the unbound fallback sends
                                    // AUTOPLAY false.
                                    cacheService.enqueueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
            }
            break;

        case GROUP_ID_CACHE_KEEP:
            // Acts only while the cache service is bound; there is no intent fallback here.
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case GROUP_ID_PLAY:
        case GROUP_ID_RESUME:
            {
                // Play and resume both start the row through playTrack.
                playTrack(id);

                // Post play event
                String eventName = getEventName();
                String actTitle = getString(R.string.Audio543623_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543623");
            }
            break;

        case GROUP_ID_PAUSE:
            if (audioService != null && playlist != null)
            {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; for any other row nothing is sent.
                boolean canControlPlayback = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (canControlPlayback)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            break;

        case GROUP_ID_STOP:
            if (audioService != null && playlist != null)
            {
                boolean canControlPlayback = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (canControlPlayback)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            break;

        case GROUP_ID_RESET:
            if (audioService != null && playlist != null)
            {
                // For the current row of the playing playlist, playback rewinds to 0 and the
                // cached size is reset; for other rows only the cached size is reset, and only
                // with the cache service bound. The list is redrawn when either happened.
                boolean needToRefresh = false;

                // Is the master playlist playing?
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        String uri = playlist.getItemUri(id);
                        cacheService.setItemSize(uri, 0);
                    }
                    needToRefresh = true;
                }
                else if (cacheService != null)
                {
                    String uri = playlist.getItemUri(id);
                    cacheService.setItemSize(uri, 0);
                    needToRefresh = true;
                }
                if (needToRefresh)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case GROUP_ID_CACHE_DELETE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    // Deletes directly when bound, otherwise through a DELETE intent to
                    // AudioCacheService.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the results broadcast by Audio543623_PlaylistManager: a loaded or expanded playlist
     * becomes the master playlist and is synced with the service, a missing file starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // isPlaying stays true when the service has no playlist or the same one, and becomes
            // false when the service is unknown or holds a different playlist; it decides whether
            // the new playlist is handed to the service.
            boolean isPlaying = true;
            String action = intent.getAction();
            String errorCode;

            if ("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is the player service playing the same playlist (or none)?
                if (audioService == null)
                {
                    isPlaying = false;
                }
                else
                {
                    Playlist p1 = audioService.getPlaylist();
                    Playlist p2 = Audio543623.this.playlist;
                    if (p1 != null && !p1.isSamePlaylist(p2))
                    {
                        isPlaying = false;
                    }
                }

                // Update the shuffle and repeat modes to match the current state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the saved preference, or failing that the
                // old playlist, sets the modes of the new playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves the master and the UI untouched. Otherwise the new
                // playlist takes the modes, syncServicePlaylist copies the service's position and
                // state onto it, and the list, indicators, file and controls follow.
                Playlist playlist = Audio543623_PlaylistManager.getSharedPlaylist();
                if (playlist != null)
                {
                    // Get the loaded playlist (must always be the master)
                    Audio543623.this.playlist = playlist;     // Master playlist

                    // Set the playlist modes
                    Audio543623.this.playlist.repeatMode = repeatMode;
                    Audio543623.this.playlist.shuffleMode = shuffleMode;

                    // Set the master playlist state
                    syncServicePlaylist(Audio543623.this.playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save loaded playlist
                    savePlaylist();

                    // Connect the audio service to the master playlist
                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio543623.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the button state UI
                    updatePlayerControls();

                    // Update the blink state
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // A paused service on this playlist makes the time blink, as the Paused
                        // broadcast does.
                        if (blinkRunnable != null)
                        {
                            // Start the blink runnable
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built again from the track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is the player service playing the same playlist (or none)?
                if (audioService == null)
                {
                    isPlaying = false;
                }
                else
                {
                    Playlist p1 = audioService.getPlaylist();
                    Playlist p2 = Audio543623.this.playlist;
                    if (p1 != null && !p1.isSamePlaylist(p2))
                    {
                        isPlaying = false;
                    }
                }

                // Update the shuffle and repeat modes to match the current state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding; the spinner below stops even when no playlist
                // was shared.
                Playlist playlist = Audio543623_PlaylistManager.getSharedPlaylist();
                if (playlist != null)
                {
                    // Get the loaded playlist (must always be the master)
                    Audio543623.this.playlist = playlist;     // Master playlist

                    // Set the playlist modes
                    Audio543623.this.playlist.repeatMode = repeatMode;
                    Audio543623.this.playlist.shuffleMode = shuffleMode;

                    // Set the master playlist state
                    syncServicePlaylist(Audio543623.this.playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Connect the audio service to the master playlist
                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio543623.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the exact name of a PlaylistStatus constant for
                // valueOf; only ERROR_EXPANDING changes the UI.
                errorCode = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (errorCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position and playback state over to a freshly loaded playlist, then
     * makes it the service playlist. Example: the service is on item X at index 4 of its old copy
     * and the new copy holds X at index 2 by uri, so the new playlist's current index becomes 2.
     * When the service plays some other playlist, nothing is changed.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null)
        {
            return;
        }

        // Get the active playlist if there is one
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null)
        {
            // Reset all of the pending actions
            Playlist.prepare();

            // Set the current index
            if (!activePlaylist.isIdentical(this.playlist))
            {
                // Callers pass this.playlist, so a service playlist identical to it needs no index
                // transfer; a different playlist returns before the service is touched.
                if (!activePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }

                // The service's own index is reused as-is when it still points at the service's
                // current item; otherwise that item is looked up in the new playlist by equality,
                // then by uri, giving -1 when nothing matches. An index invalid in the new
                // playlist leaves its current index unchanged.
                int index = activePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    // Was there a saved track?
                    AudioItem saved = audioService.getCurrentItem();
                    if (saved != null)
                    {
                        // Does the new playlist contain the same track?
                        index = playlist.indexOf(saved);
                        if (index == -1)
                        {
                            // Try to find a duplicate Uri
                            index = playlist.indexOfUri(saved.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // Did we find the index of an identical track or a duplicate Uri?
                if (playlist.isValidIndex(index))
                {
                    // Yes, update the master playlist with the saved index
                    playlist.setCurrentIndex(index);
                }
            }

            // Set the state of the master playlist
            playlist.playerState = audioService.getState();
        }

        // Set the service playlist
        audioService.setPlaylist(playlist);
        // Also reached when the service had no playlist, in which case the new one is handed over
        // without index or state changes.
        audioService.startIndex = 0;
    }

    private void savePlaylist()
    {
        // The same file name is used by loadPlaylist and expandPlaylist, so a later load reads
        // what is saved here.
        Intent saveIntent = new Intent("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.SAVE", null,
                this, Audio543623_PlaylistManager.class);

        // Specify the playlist file name
        saveIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543623_playlist.json");

        // Hand the playlist to the manager before starting the save
        Audio543623_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the controls from AudioService broadcasts; every broadcast, errors included, is
     * ignored while the service does not hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant for valueOf.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status)
                {
                // Preparing shows the pause button, stops blinking and zeroes the progress for the
                // new track.
                case Preparing:

                    // Reset the text to the current track title
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    resetTitleBlink();

                    // Reset the progress UI
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:

                    // Playing rebuilds the controls, which also schedules progressUpdater.
                    updatePlayerControls();
                    updatePlayPauseButtons(true);

                    // Stop blinking the title
                    resetTitleBlink();
                    break;

                case Paused:

                    // Paused makes the current time blink until the next state change stops it.
                    updatePlayPauseButtons(false);

                    if (blinkRunnable != null)
                    {
                        // Start the blink runnable
                        blinkRunnable.start();
                    }
                    break;

                case Stopped:

                    // The seekbar may have been cleared by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track text.
                    if (seekBar == null)
                    {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    resetTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so their play state matches the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seekbar is cached.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track; non-empty text for a stopped service is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // Is the service stopped?
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it as it is.
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Lower-cases the type and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        // Get event name for this activity
        return ("Audio").toLowerCase() + "_" + "event";
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Prepare the load playlist intent
        Intent loadIntent = new Intent("com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.LOAD", null,
                this, Audio543623_PlaylistManager.class);

        // Specify the playlist file name and max age
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543623_playlist.json");
        loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Has the manager service rebuild the playlist from the track resources. It receives a
     * playlist holding the key and current modes through setSharedPlaylist, the four resource ids
     * and an instruction to save when done; the spinner runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING broadcast or onStop.
     */
    private void expandPlaylist()
    {
        // Prepare the expand playlist intent
        Intent expandIntent = new Intent(
                "com.mivorio.dev712412.app984435.Audio543623.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543623_PlaylistManager.class);

        // Specify the parameters used to expand the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543623/playlist_134";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio543623_PlaylistManager.setSharedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543623_track_files);
        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543623_track_titles);
        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543623_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543623_track_types);

        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543623_playlist.json");
        expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Attaches the master playlist to the list, creating the adapter once and afterwards only
     * swapping its playlist, restores the scroll position and, when the service is known, handles
     * any startup autoplay. Without a service the autoplay flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        // Test for inconsistent state
        if (playlistView == null)
        {
            return;
        }

        // Create the adapter for the master playlist
        if (playlistView.getAdapter() == null)
        {
            // Create the playlist adapter using the supplied playlist
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio543623));
        }
        else
        {
            // Get the adapter from the playlist view
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        restoreListScroll();

        // Autoplay
        if (playlist != null && audioService != null)
        {
            // Handle request for certain track
            if (autoPlayIndex >= 0)
            {
                // Reads what the service is doing before deciding whether the requested track may
                // interrupt it.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean servicePlaybackStopped = audioService.isStopped();
                boolean servicePlaybackPaused = audioService.isPaused();
                // Playback starts when the service is stopped, or when it is paused on some other
                // playlist. A service paused on this same playlist is left alone. For example, a
                // service paused here with autoPlayIndex 3 plays nothing, yet the index is still
                // cleared.
                if (servicePlaybackStopped || (servicePlaybackPaused && !serviceIsPlayingThisPlaylist))
                {
                    // Need to autoplay track based on index
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            // Handle autoplay
            else if (pendingAutoPlay)
            {
                // Same rule as for autoPlayIndex, but plays the first track.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean servicePlaybackStopped = audioService.isStopped();
                boolean servicePlaybackPaused = audioService.isPaused();
                if (servicePlaybackStopped || (servicePlaybackPaused && !serviceIsPlayingThisPlaylist))
                {
                    // Need to autoplay the first track
                    playTrack(0);
                }
            }
            else
            {
                // Returns early when neither request is pending.
                return;
            }
            // Cleared after either request, whether or not playback started.
            pendingAutoPlay = false;
        }
    }

    /**
     * MODE_PRIVATE keeps the file to this app; every audio activity using this name reads the same
     * modes.
     */
    private SharedPreferences getActivityPreferences()
    {
        // Preferences shared by the audio activities
        String prefsName = "com.mivorio.dev712412.app984435.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; only when no preferences are available does it fall back to the
     * master playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences settings = getActivityPreferences();
        Playlist.RepeatMode mode;
        if (settings != null)
        {
            // With no saved value the OFF name is read, so a mode is returned whenever preferences
            // exist; a stored string must be a valid RepeatMode name for valueOf.
            String modeString = settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        else
        {
            mode = null;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences settings = getActivityPreferences();
        Playlist.ShuffleMode mode;
        if (settings != null)
        {
            // With no saved value the SEQUENTIAL name is read; a stored string must be a valid
            // ShuffleMode name for valueOf.
            String modeString = settings.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        else
        {
            mode = null;
        }
        return mode;
    }

    /**
     * Sets the shuffle mode on the master playlist and on the service playlist, updates the
     * indicator, stores the mode and shows the optional toast. Choosing SHUFFLE reshuffles the
     * master on every call, even when it was already shuffling.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the master playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the audio service playlist
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle unless the audio playlist is shared with the master playlist
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    // Reached only when the service playlist's order differs from the master, so
                    // one already in the master's order is not shuffled a second time.
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(mode);

        // Persist this setting
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode next reads it.
                editor.commit();
            }
        }
        // Show a toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service itself rather than to its playlist, sets it on the
     * master playlist, updates the indicator, stores it and shows the optional toast; menu callers
     * pass null and show none.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set repeat mode of the master playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a two-button alert; both buttons share one listener, which tells them apart by its
     * which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast so messages replace each other
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Describes an item for sharing. Details go in parentheses in artist, album, year order,
     * skipping missing ones: title "Song", album "B" and year "1999" give "Song (B, 1999)", and
     * year alone gives "Song (1999)". Remote items add a space and the uri, an item without a
     * title uses the uri alone, and the result always goes through the listening_to template, even
     * when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A null uri counts as seen, so it is never fetched.
     */
    private boolean isUnseenTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Sets the track info strings for a live stream. With real metadata the title gets two line
     * separators and the song title, e.g. "Station", a blank line, then "Song", and the
     * trackInfoShoutcast text lists status, listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are cleared so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        String shoutcastText;
        // Empty metadata is recognised by reference to TrackMetadata2.empty(), and then only the
        // item title and description are shown.
        if (metadata != null && metadata != TrackMetadata2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A status of 0 reads as offline, and any other value as online.
            shoutcastText = new StringBuilder()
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
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the lookup result. The task and pending item are cleared at once; the dialog
     * swap is posted to the handler, where the progress dialog is removed and the result dialog
     * opened scrolled to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ALBUM_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The event label depends on whether the item uri equals lastBadTrackInfoHtml.
                    Analytics.trackEvent("Audio", "Show Track Info", isUnseenTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
        {
            return;
        }

        Drawable d;

        int tint;
        switch (mode)
        {
        case SEQUENTIAL:
            d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            shuffleIndicator.setImageDrawable(d);
            tint = inactiveTintColor;
            break;

        case SHUFFLE:
            tint = activeTintColor;
            break;

        default:
            d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            shuffleIndicator.setImageDrawable(d);
            shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF
     * ends with the inactive tint and the other two with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
        {
            return;
        }

        Drawable d;

        int tint;
        switch (mode)
        {
        case OFF:
            d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(d);
            tint = inactiveTintColor;
            break;

        case ONE_TRACK:
            d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
            repeatIndicator.setImageDrawable(d);
            tint = activeTintColor;
            break;

        case ALL_TRACKS:
            d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(d);
            tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            repeatIndicator.setColorFilter(tint);
            tint = activeTintColor;
            break;

        default:
            d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(d);
            repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        // This SRC_IN filter is the last one set, so it decides the color shown for the three
        // known modes.
        repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads the position saved by saveListState from the activity's private preferences, 0 when
     * absent, and scrolls there.
     */
    private void restoreListScroll()
    {
        int position;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Get the saved position
            position = settings.getInt(PREF_PLAYLIST_SCROLL_POSITION, 0);

            // Update the scroller
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState()
    {
        int position;

        // Don't try to retrieve the list position if the layout manager is null
        if (layoutManager != null)
        {
            // Get the current list scroller position
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, as in an empty list, 0 is stored.
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // Get an editor for the settings
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // Write the list scroll state
                    editor.putInt(PREF_PLAYLIST_SCROLL_POSITION, position);

                    // Write the player state (playback state and current track index)

                    if (playlist != null)
                    {
                        // Write the playback state
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        // Write the current track index
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // Execute the write
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes index current in the master playlist and asks the service to play it. The index is set
     * before the adapter lookup, so an index with no item still moves the selection; without a
     * known service nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(play);

            // Clearing the title view makes updatePlayerControls take the title from the service
            // again.
            trackTitleView = null;

            // A service kept after onStop is unbound; binding again with the play intent
            // reconnects it, and onServiceConnected refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Update the UI
                updatePlayerControls();
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void resetTitleBlink()
    {
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for a ringtone, that the device has a phone radio;
     * each failure shows a toast. Then SetRingtoneService receives the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int positionIndex, int type)
    {
        // Was it possible to mount the external storage?
        if (!isExternalStorageMounted())
        {
            String msg = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, msg), Toast.LENGTH_LONG).show();
            return;
        }

        // Can we get the currently playing list?
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Can we get the selected item?
        AudioItem item = null;
        if (playlist.isValidIndex(positionIndex))
        {
            item = playlist.getItem(positionIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Is the track a live stream?
        if (item.type.isLiveStream())
        {
            String msg = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, msg), Toast.LENGTH_LONG).show();
            return;
        }

        // Is this a phone?
        if (!hasCellularRadio())
        {
            if (type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Prepare the set ringtone intent
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        String result;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private boolean canWriteSettings()
    {
        boolean result;

        // Before API 23 no grant is needed, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * First step of setting a sound: the request is stored, then the user is asked to open the
     * system write-settings page. OK opens it for this package and onActivityResult continues;
     * cancel or dismissal drops the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int positionIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemId = positionIndex;

        // Explain why access to write settings is needed
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            // Evaluate user response
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the write settings page in system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Second step: checks the storage permission. If granted, the sound is set at once and the
     * request cleared. Otherwise the permission is requested, after an explanation dialog when the
     * system asks for one, and the answer arrives in onRequestPermissionsResult with the same
     * request code.
     */
    private void setRingtoneWithPermission(int requestCode, int positionIndex)
    {
        // Stored before any request because onRequestPermissionsResult and the dialog read these
        // fields.
        pendingRequestCode = requestCode;
        pendingItemId = positionIndex;

        // Do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we explain why the permission is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show educational UI before requesting access to external storage
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    // Evaluate user response
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio543623.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission was already granted (i.e. previously accepted)
            switch (requestCode)
            {
            case REQUEST_CODE_RINGTONE:
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM_SOUND:
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private boolean hasCellularRadio()
    {
        // Devices without a phone radio report PHONE_TYPE_NONE
        boolean result;
        // A missing TelephonyManager counts as having a radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Takes the service from the binder and merges playlists. A non-empty service playlist that is
     * the same playlist replaces the master so both share one object; an empty or missing one
     * receives the master; a different non-empty one leaves both unchanged. Then startup autoplay
     * runs and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // ServiceBinder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI
            Audio543623.this.updatePlayerControls();

            // A service already paused on this playlist makes the time blink at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunnable != null)
                {
                    // Start the blink runnable
                    blinkRunnable.start();
                }
            }

            // Merge the service playlist with the master playlist
            if (Audio543623.this.playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // Autoplay below runs only in this branch, where both the master playlist and the
                // service exist.
                if (playlist != null && playlist.size() != 0)
                {
                    if (Audio543623.this.playlist.isSamePlaylist(playlist))
                    {
                        // Replace the locally built playlist with the playlist from the audio service
                        Audio543623.this.playlist = playlist;

                        // Update the audio service playlist index to start at beginning
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // Rebind the playlist view's adapter to the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    // Give the audio service the original playlist
                    audioService.setPlaylist(Audio543623.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayIndex takes precedence over pendingAutoPlay, and both are cleared once a
                // track is requested.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update UI for current modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache file is selected before the per-activity file is merged into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543623_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Syncs the seekbar, times, title and buttons with the service. Without a seekbar, as when the
     * controls did not inflate, it does nothing. When the service does not hold this playlist, the
     * controls show a disabled, zeroed no_track state.
     */
    private void updatePlayerControls()
    {
        // Look up the seekbar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Update the UI
        if (audioService == null || !isPlayingThisPlaylist())
        {
            // Disable the seekbar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                // Update seekbar fields
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Update the track title
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    // The title is replaced from the service only when the view was dropped, no
                    // title was set or it shows no_track, so an error text set earlier stays.
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                String text;

                // Update the current position using a format of 0:00
                int position = audioService.getPosition();
                // A position or duration of -1 means unknown and shows as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                // Update the total duration using the format of 0:00

                if (duration != -1)
                {
                    text = TimeFormatter.format(duration);
                }
                else
                {
                    text = "0:00";
                }
                setTotalTimeText(text);

                // Start the progress timer if playing
                if (audioService.isPlaying())
                {
                    // Starts the updater 1000 ms later while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Add a change listener to seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // A user drag seeks only while the service holds this playlist; the time label
                // follows the thumb in either case.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Was the change initiated by the user?
                    if (fromUser)
                    {
                        // Yes, get the player service
                        if (audioService != null)
                        {
                            // Yes, seek to the new progress
                            if (Audio543623.this.isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Update the progress text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause needs both the playing flag and the service
     * holding this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show pause only while this playlist is playing
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        // Get the play button if we need to
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Play button should be visible if we are not playing
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the pause button if we need to
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            // Pause button should be visible if we are playing
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setCurrentTimeText(String text)
    {
        // Look up the current time view if needed
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Look up the total time view if needed
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists yet.
        statusText = title;

        // Make sure the title view exists
        if (trackTitleView == null)
        {
            // See if we have a title view now
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView == null)
        {
            return;
        }

        trackTitleView.setText(title);
    }

    /**
     * Refreshes the seekbar and current time and reschedules itself every 1000 ms while the
     * service plays; it stops once playback ends or onStop clears the seekbar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Update the seekbar from the service position
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // As long as the player service is playing, keep updating the seekbar
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts false, so the first tick hides the time and the next one shows it again.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Each BlinkTimer tick flips the time view's visibility; resetTitleBlink stops the timer and
     * leaves the view visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blink the current time view
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is rejected.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * All four gates start true; each gates both the context menu entry and its action in
     * onContextItemSelected, while showShareAction gates only the options menu share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * The first three codes tag both the storage permission request and pendingRequestCode; 50
     * tags the write-settings activity result.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;
    private final static int REQUEST_CODE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_ALARM_SOUND = 3;
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids name the context menu action, while the item id carries the row position.
     */
    private final static int GROUP_ID_TRACK_INFO = 6;
    private final static int GROUP_ID_RINGTONE = 1;
    private final static int GROUP_ID_NOTIFICATION = 2;
    private final static int GROUP_ID_ALARM = 3;
    private final static int GROUP_ID_SHARE = 4;

    private final static int GROUP_ID_CACHE_QUEUE = 11;
    private final static int GROUP_ID_CACHE_DOWNLOAD = 12;
    private final static int GROUP_ID_CACHE_KEEP = 13;
    private final static int GROUP_ID_PLAY = 14;
    private final static int GROUP_ID_RESUME = 15;
    private final static int GROUP_ID_PAUSE = 16;
    private final static int GROUP_ID_STOP = 17;
    private final static int GROUP_ID_RESET = 18;
    private final static int GROUP_ID_CACHE_DELETE = 19;

    /**
     * Reconciles the cache service entries for the master playlist with the files on storage and
     * with the player state, off the main thread. The activity field must be set before execute.
     * It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio543623 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per run; the loops stop early once the task is
                // cancelled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // With the service known, each row is reconciled and the current row mirrors
                    // the player; with another playlist playing, no row counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                // A cached flag without a file, or with caching off, is cleared; a
                                // DOWNLOADED entry without the flag gains it when its file exists
                                // and is reset to NONE otherwise.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Reconcile the cached flag with the file on storage
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are enqueued again when auto-download is on; a
                                // PLAYING or STREAMING row that is not the current item of this
                                // playlist is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player state on the current track
                            if (playingThisPlaylist && isCurrent)
                            {
                                // The current row becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Neither playing nor paused: the current row keeps its
                                        // state.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled; rows already
                    // consistent are skipped and do not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
