/*
 * Runs an audio playlist screen. A RecyclerView lists the tracks of a Playlist, and a control bar
 * sends play, pause, previous and next requests as intents to AudioService. AudioService and
 * AudioCacheService are bound in onStart and unbound in onStop. The same two callbacks register
 * and remove three local broadcast receivers, which deliver player state, ringtone results and
 * playlist manager results. Expandable playlists are loaded, expanded and saved by
 * Audio543602_PlaylistManager, which hands back the result through its static current playlist.
 * Shuffle and repeat modes live in shared preferences.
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
 * The adapter reports row taps and context menu creation through the two PlaylistAdapter listener
 * interfaces, and every control button reports through onClick, so all user input on this screen
 * lands in this one object.
 */
public class Audio543602 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * scroll position by item index.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The list this screen shows. It stays null until one of the build or load paths started in
     * onCreate completes, so most uses check it first. onServiceConnected may replace it with the
     * service's own instance, and PlaylistManagerReceiver may replace it with the manager's
     * result.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle so the title survives
     * recreation, and updateControls compares it with the no_track string to decide whether the
     * service's now-playing text should replace it.
     */
    private String statusText;
    /**
     * Nothing in this class assigns it after the -1 start; it is only passed to
     * LabelResolver.getLabel for the fallback label when a share text comes out empty.
     */
    int currentIndex = -1;

    /**
     * Reused by showToast, so successive mode toggles change the text of one toast object instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Set only from applyColors, and only when that gets a background other than -1.
     */
    private int controlsBackground;
    /**
     * Starting colors for the control icons and the shuffle and repeat indicators. applyTheme,
     * which runs at the end of onCreate, replaces them when a toolbar theme resolves or a real
     * color is passed in.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called, so onStart does not bind a second time while the first connection
     * is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    /**
     * Set by the cache connection's callbacks and cleared by onStop after unbinding; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels the task if one is held and drops the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu entries and the share action. onCreateItemContextMenu and
     * onContextItemSelected both check them, so a switched-off entry is neither offered nor acted
     * on.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Visibility the blink timer applies to the elapsed-time label on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * A ringtone request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm,
     * as mapped in setSound) and the playlist index. Both are -1 when nothing waits. They survive
     * the trip to the system write-settings screen and the runtime permission prompt, and are
     * reset once either finishes or is refused.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;

    /**
     * True when the track resources need expanding through the playlist manager. It selects
     * between building the playlist in place and the asynchronous load, save and expand path, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    // Track info dialog
    private View trackInfoView;
    /**
     * State of the track info dialog. fillTrackInfo fills the text fields and onPrepareDialog
     * reads them. All of them, plus the scroll offset, are written to the bundle so the dialog
     * comes back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info fetch is under way. It is saved in the bundle, and when it comes back
     * non-null, onCreate treats the start as a track info restore.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment dialog 2 is about to be shown until its OK button or a cancel clears
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the info fetch. It is
     * kept in the bundle, and volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBad7Html;

    private static boolean enabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one gate is shared by every instance of this activity.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Display rotation recorded when onCreate runs; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingAction;
    /**
     * The refresh menu item whose action view shows progress. It is null until the menu is built,
     * and stays null when the item was removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefresh call made before refreshItem existed, so onCreateOptionsMenu can
     * start the progress view once the item is there. It is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra (-1 for none), and autoPlayPending asks
     * for track 0. refreshList or onServiceConnected consumes them, whichever first sees both a
     * playlist and a bound service, so the request is served whichever of the two arrives last.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Asks the shared static gate whether ads may be shown here, using the fixed key none.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the controls background as it is. The foreground is always passed
	 * on to applyTheme, where -1 means the color is taken from the toolbar theme.
	 */
	@Override
	protected final void applyColors(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackground = backgroundColor;

			final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(controlsBackground);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio543602_activity_title);
	}

    //
    // Activity lifecycle
    //

    @Override
    public final void loadAds() {
        // Loads the content banner in addition to whatever the base class loads.
        super.loadAds();
        final LinearLayout contentBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentBannerLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires each button to onClick,
     * restores saved dialog and refresh state, then either builds the playlist from resources at
     * once or asks the playlist manager for it. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543602_activity_title);

        // Inflate the music controls layout as part of the main content view
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id set in its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(-1);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks match the lazy lookup in setPlayPauseVisible, which fills the same
        // fields if they are still empty.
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

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several other methods, so the
        // layout must contain it. setHasFixedSize tells it that adapter changes do not alter its
        // own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Recover saved state
        boolean restoringTrackInfo;
        // A track info dialog counts as being restored when it was on screen or when a fetch was
        // in flight at save time. That later makes the playlist load pass a max age of 0 instead
        // of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            // Puts the saved title text back on the controls before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Handle intent, including notifications
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start. After recreation the extra is still on the
        // intent, but reading it again would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Add list content and apply list settings

        if (!Audio543602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543602_track_types, R.array.Audio543602_track_files);
            // Worked case: an expandable playlist with no track info dialog asks for a saved copy
            // at most 24L * 60 * 60 * 1000 = 86,400,000 ms old, and with the dialog showing or
            // being restored it passes 0. The answer comes back as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // saved shuffle and repeat modes, and are shown at once without involving the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543602/playlist_113";
                Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(
                                this,
                                R.array.Audio543602_track_files,
                                R.array.Audio543602_track_titles,
                                R.array.Audio543602_track_descriptions,
                                R.array.Audio543602_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // The manager is already loading or expanding. On a fresh start the expandable flag
            // and needRefresh are recomputed here; after recreation both were already restored
            // from the bundle above. The manager's result reaches the receiver registered in
            // onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543602_track_types, R.array.Audio543602_track_files);
                needRefresh = playlistExpandable;
            }
            // startRefresh only records the request while the menu is not built yet;
            // onCreateOptionsMenu then shows the progress.
            if (Audio543602_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys on this screen adjust the music stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentBannerLayout);

        // Records the rotation at creation time in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default control colors
        applyTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On a return from the stopped state, an expandable playlist resets the ad state and lets the
     * manager's stored status decide what to do. EXPANDED runs the expansion again, SAVED reloads
     * a copy no older than a day, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio543602_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Only load saved playlists younger than 24h
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pairs with onStop. It binds the player and cache services and registers the three receivers,
     * each only if not already done, then draws the controls. onServiceConnected draws them again
     * once the player is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 go to the service with the bind, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Filter for the five player broadcasts. LocalBroadcastManager delivers them only within
        // the app's own process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and the current track in the activity's preferences each
     * time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retained = false;
    }

    /**
     * Blinks the elapsed-time label while paused. Each tick applies blinkVisible and then flips
     * it: starting from false, the first tick hides the label, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) { return; }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping forces the label visible, so a blink that ends on a hidden tick does not leave the
     * time missing. Nothing happens while the time label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks this instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog is showing. Otherwise the key is not written, and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel existing PlaylistCacheSyncTask
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is undone here. The request flag is cleared too, so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next updateControls and setTrackTitle look them up
        // again. A null trackTitleView also lets updateControls replace the title with the
        // service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress view and clears the deferred progress flag.
        stopRefresh();
    }

    /**
     * Cancels an outstanding info fetch, forgets its item and stops the blink timer before the
     * base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by requestWriteSettings. The
            // outcome rests on canWriteSettings, not on resultCode. If access was granted, the
            // stored ringtone request is replayed through setSound; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    setSound(pendingSoundType, pendingSoundIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types setSound passes to requestPermissions, so a
     * grant for code 2 sets the pending item as the notification sound. The pending fields are
     * reset after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    //
    // Action bar
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the action bar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for playlists that need refreshing. A progress request that
        // arrived before the menu was built is started here, now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu so it can add its own
        // items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu. The shuffle cases leave consumed false, so the base class also
     * sees those selections. The repeat cases count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // The share text is chosen in this order: the service's now-playing text plus a remote
            // item's uri when the player is prepared, else describeItem of the playlist's current
            // track, else a label from LabelResolver. Worked case: now-playing text T and a remote
            // current item give the listening_to string for T, a space, then the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // This fallback is reached when the prepared player gave neither a usable title
                // nor a remote uri, or when no branch above ran.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            // Refresh stores the current scroll position, expands the playlist from resources
            // again through the manager, and records the event twice, once with this screen's
            // label and once without.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                consumed = true;

                eventPrefix();
                getString(R.string.Audio543602_activity_title);
                String category = "Audio";
                Analytics.trackEvent(category, "Refresh", "Audio543602");
                Analytics.trackEvent(category, "Refresh", null);
                break;
        }

        // Unhandled or unconsumed items fall through to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the current modes, so the
     * ticks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleSubMenu.findItem(itemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int offResId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        offResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        offResId = R.id.repeat_mode_all;
                        break;

                    default:
                        offResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubItem = repeatSubMenu.findItem(offResId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Attaches the playlist to the list, then settles any waiting autoplay request. The adapter is
     * created only once; later calls swap its playlist, so the RecyclerView keeps the same adapter
     * across reloads.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543602));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved first visible row after the data has changed.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track from the intent takes precedence over the generic autoplay of
            // track 0. It is cleared whether or not it played, so it cannot fire twice.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on a different playlist. A service that is playing, or is paused on
                // this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(autoPlayTrack);
                }
                clearAutoPlayTrack();
            } else {
                // With no waiting request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
            }

            // Reached only when both a playlist and a service exist, so onServiceConnected covers
            // the case where the service arrives later.
            clearAutoPlayPending();
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * the request is stored in progressWhenReady instead.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void clearAutoPlayTrack() {
        autoPlayTrack = -1;
    }

    private void clearAutoPlayPending() {
        autoPlayPending = false;
    }

    //
    // Click handlers:
    //  onItemClick()                        // List item
    //
    //  onClick()                            // Play
    //  onClick()                            // Pause
    //  onClick()                            // Stop
    //  onClick()                            // Prev
    //  onClick()                            // Next
    //  onClick()                            // Shuffle indicator
    //  onClick()                            // Repeat indicator
    //
    //  onCreateItemContextMenu()
    //  onContextItemSelected()
    //

    @Override
    public void onClick(View view) {
        // Dispatches every control button by view id. Previous and next move only the local cursor
        // when the service is not on this playlist; otherwise they ask the service to move.
        if (view == null) { return; }
        int viewId = view.getId();

        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or 0 when there is no playlist, with player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playIndex);
                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventPrefix();
                getString(R.string.Audio543602_activity_title);
                String category = "Audio";
                Analytics.trackEvent(category, "Play", "Audio543602");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            // isPlaylistActive also requires a bound service, so the else branch can use
            // audioService without a check.
            if (!isPlaylistActive()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.next) {
            if (!isPlaylistActive()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Tapping toggles SEQUENTIAL to SHUFFLE; any other mode switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Each tap steps the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }

        }
    }

    /**
     * A row tap plays that row; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) { return; }

        playTrack(index);

        eventPrefix();
        getString(R.string.Audio543602_activity_title);
        String category = "Audio";
        Analytics.trackEvent(category, "Play", "Audio543602");
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row position, which is
     * how onContextItemSelected recovers the row. An invalid position gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (showRingtoneItem && hasCellular()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on a context menu choice: the item id carries the row index and the group id carries
     * the action. Known groups return true; unknown groups and an index of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // A sound entry sets the sound directly when the app may write system settings.
                // Otherwise it first sends the user to the settings screen and keeps the request
                // pending.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Only the progress dialog is opened here; onPrepareDialog picks up the item and
                // runs the fetch.
                case 6: {
                    if (playlist == null) { break; }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                    break;
                }

                case 11: {
                    if (playlist == null) { break; }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download, then play. The PLAY intent for the player is wrapped in a
                        // PendingIntent handed to the cache service. Fresh IdGenerator numbers are
                        // used as request codes because PendingIntent matching ignores extras: a
                        // repeated code with the same action would hand back an older
                        // PendingIntent carrying its old extras.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        int playIndex = index;
                        String label = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543602_PlaylistManager.getPrefix());
                        if (label != null && !label.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", label);
                        }
                        // A second PendingIntent, for loading the saved playlist file, travels
                        // inside the play intent as an extra.
                        Intent playlistLoadIntent = Audio543602_PlaylistManager.createLoadIntent(this, "Audio543602_playlist.json");
                        int playlistLoadRequestId = IdGenerator.next();
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadRequestId, playlistLoadIntent, 0);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        // The bound cache service is called directly; without a binding the same
                        // request goes out as a DOWNLOAD intent with autoplay set.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent =
                                        new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }

                            eventPrefix();
                            getString(R.string.Audio543602_activity_title);
                            String category = "Audio";
                            Analytics.trackEvent(category, "Play", "Audio543602");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Queues a download without playing it. Live streams and items that are not
                // downloadable are skipped.
                case 12: {
                    if (playlist == null) { break; }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound service; this case has no intent fallback.
                    if (playlist == null || cacheService == null) { break; }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(index);

                    eventPrefix();
                    getString(R.string.Audio543602_activity_title);
                    String category = "Audio";
                    Analytics.trackEvent(category, "Play", "Audio543602");
                    break;
                }

                // Pause and stop act only when the row is the service's current track on this same
                // playlist; on any other row they do nothing.
                case 16: {
                    if (audioService == null) { break; }
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService == null) { break; }
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind. For the playing row the service seeks to 0 and, with a bound cache
                // service, the cache entry's size is zeroed. For other rows only the size is
                // reset, and only with a bound cache service. The list redraws when either
                // happened.
                case 18: {
                    if (audioService == null || playlist == null) { break; }

                    boolean didSomething = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        didSomething = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            didSomething = true;
                        }
                    }

                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached copy, directly through the bound service or by a DELETE
                // intent when it is not bound.
                case 19: {
                    if (playlist == null) { break; }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * App-wide preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity file that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * Saves the first completely visible row plus the playlist's player state and current index.
     * When no row is completely visible, the lookup returns NO_POSITION and row 0 is stored
     * instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // Assumption: The list must have one or more items
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause carries
                    // on.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself has to be handed to the
     * manager through its static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.action.SAVE", null, this, Audio543602_PlaylistManager.class)
                        .putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543602_playlist.json");
        Audio543602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the saved playlist file, passing the maximum age the caller accepts.
     * The outcome arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.action.LOAD", null, this, Audio543602_PlaylistManager.class)
                    .putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543602_playlist.json")
                    .putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.action.EXPAND", null, context, Audio543602_PlaylistManager.class);
        // The expander holds no tracks, only the key, the modes and the owner. The track arrays go
        // to the service as resource ids in the intent, and the manager is told to save the result
        // once it has expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543602/playlist_113";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio543602_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543602_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543602_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543602_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543602_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543602_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
        // receiver, or until onStop.
        startRefresh();
    }

    /**
     * Plays one row. The local playlist cursor moves first, even when nothing is sent. The service
     * is told only when the adapter has an item at that index and a service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the title view makes updateControls fetch the new now-playing text.
            trackTitleView = null;

            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    //
    // Helpers
    //

    private Playlist.RepeatMode getRepeatMode() {
        // Lookup order: the saved preference, then the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist. Most controls and all player broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences shared = getPrefs();
        return shared != null
                ? Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL, with the same valueOf rule as
     * readRepeatMode.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences shared = getPrefs();
        return shared != null
                ? Playlist.ShuffleMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicator color. SHUFFLE tints whatever icon
     * the button already has in the full icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) { return; }

        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            case SHUFFLE:
                color = iconColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted by the icon color applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage == null) { return; }

        int color;
        switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Counts the device as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager counts as having one.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * setRingtone refuses to run when this is false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 write-settings access needs no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds share text for one item. Worked cases: title T with artist A, album B and year Y
     * gives T (A, B, Y); album B and year Y give T (B, Y); only year Y gives T (Y); no details
     * leave T. A remote item appends a space and its uri. Without a title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String key = item.uri;
                if (key != null && key.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path, including a null item, ends in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Colors every control. With -1 the icon color is the text color of the toolbar theme, and the
     * old value stays when that theme does not resolve; any other value is used as given. The
     * indicator color is the theme's secondary color derived from the icon color, or the icon
     * color itself without a theme.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            iconColor = color;
        }
        indicatorColor = iconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the indicator color; updateModeIndicators later recolors
        // whichever mode is on.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons into line with the service. The
     * seek bar is looked up afresh on each call, and nothing happens without it. Without a service
     * on this playlist, every control shows the idle no-track state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // The seek bar maximum is the duration, and both labels pass values in the same unit to
        // TimeFormatter. A position or duration of -1 shows 0:00.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced by the service's now-playing text only when the title view has
            // not been looked up yet or the title is empty or reads no_track, so an error text set
            // by a broadcast stays in place.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int curTime = audioService.getPosition();
            if (curTime != -1) {
                seekBar.setProgress(curTime);
                setCurrentTime(TimeFormatter.format(curTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTime(TimeFormatter.format(totalTime));
            } else {
                setTotalTime("0:00");
            }

            // While playing, progressUpdater takes over and refreshes the display once a second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on each call. Only user drags count: they seek the service
        // while the playlist is active, and always update the elapsed label.
        SeekBar.OnSeekBarChangeListener listener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean isTracking) {
                        if (isTracking && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                };
        seekBar.setOnSeekBarChangeListener(listener);

        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * The binder carries a reference to the cache service. On connect the shared cache file
     * audio_cache.dat is selected, and this screen's own cache file is merged into it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543602_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On an unexpected disconnect the binding flag drops and any pending action is
            // forgotten.
            cacheBound = false;

            clearPendingAction();
        }
    };

    // Connect to the service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when connection to the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get service object
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            // Once bound, the controls are redrawn, and a paused player on this playlist starts
            // the time label blinking.
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Pass the playlist to the service and start the selected track
            if (playlist != null && audioService != null) {
                // Three cases. A service with no playlist or an empty one takes ours. A service
                // holding the same playlist gives us its instance, so both sides share one object.
                // A service on a different playlist is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the service's copy of the playlist
                    playlist = serviceList;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A waiting autoplay request is served here when the service connects after the
                // playlist was ready; refreshList covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    clearAutoPlayTrack();
                    clearAutoPlayPending();
                } else if (autoPlayPending) {
                    playTrack(0);
                    clearAutoPlayPending();
                }
            }

            updateModeIndicators();
        }

        // Called when end of connection to the service is unexpectedly lost
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service for the position and reschedules itself every 1000 ms while the service is
     * playing. Once playback stops, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) { return; }

            int curTime = audioService.getPosition();
            if (curTime != -1) {
                seekBar.setProgress(curTime);
                setCurrentTime(TimeFormatter.format(curTime));
            } else {
                seekBar.setProgress(curTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Zeroes the seek bar and the elapsed time, looking the seek bar up again if onStop dropped
     * it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can store it and updateControls
     * can compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Pause shows only while the service is playing this playlist; in every other case play shows.
     * So the two buttons are never visible together.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service holds a different playlist altogether, nothing changes.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) { return; }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list is not identical to ours but is the same playlist, the
            // service's current track is carried over. Worked case: the service is at index 3, but
            // the item there is no longer its current item. The current item is then looked up in
            // the new list, first as an item and then by uri; if it is found at 5, index 5 becomes
            // current.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied onto the new list whether or not the index
            // was carried over.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Mirrors player broadcasts into the controls. Every broadcast is ignored while the service
     * holds a different playlist, because the controls then show the idle state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // Playing redraws everything. Paused shows play and blinks the time. Preparing
                // shows the new title, the pause button and zero progress. Stopped resets progress
                // and blanks the title unless it reads no_track. valueOf throws for a missing
                // extra or a string that is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list redraws after any state change so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // The error text goes into the title line, where updateControls leaves it as long
                // as the title view stays cached.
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
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the manager's results and swaps the new playlist in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasLinked is computed before the swap. It is true when the service has no
                // playlist or holds the same playlist as the one being replaced, and then the new
                // list is handed to the service afterwards.
                boolean wasLinked = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist changes and copied onto the loaded list, so
                // the current modes replace whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again straight away.
                    savePlaylist();
                    if (wasLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved copy came back, the list is expanded from resources
                // instead.
                expandPlaylist();

            } else if ("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean wasLinked = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio543602_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (wasLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the progress started by expandPlaylist, even when no expanded list was
                // available.
                stopRefresh();

            } else if ("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev712412.app984435.Audio543602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // Only ERROR_EXPANDING has an effect here: it ends the refresh progress.
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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

    /**
     * Reconciles cache entries with the files on disk and with what the player is doing, then
     * redraws the list if anything changed. The activity field must be set before execute, and
     * doInBackground reads its fields on the worker thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio543602 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean clearList = false;

            if (activity.playlist == null || activity.cacheService == null) {
                return clearList;
            }

            // keep says cached files may stay. download says queued items should be fetched
            // without the user asking.
            boolean keep = CacheSettings.isCacheEnabled();
            boolean download = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another playlist, isSameAs is checked against
                // AudioItem.empty() instead of the service's current item.
                AudioItem audioItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) { continue; }

                    String key = item.uri;
                    boolean isCurrentTrack = item.isSameAs(audioItem);

                    if (activity.cacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        // Flag and disk are brought into agreement. A flagged entry loses its flag
                        // when caching is off or its file is gone. A DOWNLOADED entry gains the
                        // flag when keeping is on and the file exists, and otherwise drops to
                        // NONE.
                        if (cacheItem.cached) {
                            if (!keep || !activity.isCachedFile(cacheItem.fileName)) {
                                clearList = true;
                                activity.cacheService.setItemFlag(key, false);
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                clearList = true;
                                if (keep && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Worked case: with auto-download on, a QUEUED item that is downloadable
                        // and not a live stream is enqueued. A PLAYING or STREAMING entry that is
                        // not the service's current track on this playlist is set back to STOPPED.
                        if (download && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.enqueueDownload(item.uri);
                            }

                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isPlaylistActive || !isCurrentTrack) {
                                clearList = true;
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                            }
                        }
                    }

                    // The current track's entry follows the player: STREAMING or PLAYING while
                    // playing, and PAUSED while paused. Any other player state leaves the entry as
                    // it is.
                    if (isPlaylistActive && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                            }
                            clearList = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            clearList = true;
                        }
                    }
                }

            } else {
                // Without a service, only the flag and disk rules run.
                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) { continue; }

                    String key = item.uri;
                    if (activity.cacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        if (cacheItem.cached) {
                            if (!keep || !activity.isCachedFile(cacheItem.fileName)) {
                                clearList = true;
                                activity.cacheService.setItemFlag(key, false);
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                clearList = true;
                                if (keep && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }

            return clearList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task finished without being cancelled and reported a change.
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Returns audio_event.
     */
    private static String eventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator and stores the
     * name under REPEAT_MODE. A null or empty message, which the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences shared = getPrefs();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode and reshuffles the local list when shuffling is turned on. The
     * service copy is reshuffled only when there is no local list or hasSameOrder reports a
     * different order, so a service list already in the same order as the new local one is not
     * shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences shared = getPrefs();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) { return; }

        // The toast is created empty on first use; after that only its text changes.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void clearPendingAction() {
        pendingAction = null;
    }

    private void resetPendingSoundType() {
        pendingSoundType = -1;
    }

    private void resetPendingSoundIndex() {
        pendingSoundIndex = -1;
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles. Cancel, back
     * or any other button drops the request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingSoundType = type;
        pendingSoundIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        resetPendingSoundType();
                        resetPendingSoundIndex();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        resetPendingSoundType();
                        resetPendingSoundIndex();
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetPendingSoundType();
                resetPendingSoundIndex();
            }
        };
        showMessageDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Sets a sound once the storage permission is granted. Without it the request stays pending: a
     * rationale dialog or the system prompt asks for the permission, using the sound type as
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void setSound(int type, int index) {
        pendingSoundType = type;
        pendingSoundIndex = index;

        // On the rationale path, the request code comes from pendingSoundType as it stands when OK
        // is pressed.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio543602.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                resetPendingSoundType();
                                resetPendingSoundIndex();
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetPendingSoundType();
                        resetPendingSoundIndex();
                    }
                };
                showMessageDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            // The pending fields stay set on this path. The result callback or the dialog's
            // buttons reset them.
            return;
        }

        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type
        // sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, that the item is not a live
     * stream, and a phone radio for ringtones. The first failure shows a toast. When all pass, the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Label for the toasts. Any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    /**
     * Both buttons share one click listener, so the listener must tell them apart by its which
     * argument. Back or a touch outside goes to the cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, okClickListener)
               .setNegativeButton(android.R.string.cancel, okClickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Fills the dialogs each time they are shown. In dialog 2 each optional section (artist,
     * album, year, stream statistics, description) is shown with its heading and divider only when
     * its text is non-empty, and hidden whole otherwise.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // 2: track info dialog, 3: progress dialog while track info is retrieved
        if (dialogId == 2) {
            // Filling needs the view stored by onCreateDialog, and is skipped unless
            // showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the
                        // description's height is known and scrollTo can reach the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }

        } else if (dialogId == 3) {
            // Dialog 3 is the progress dialog, and preparing it is what starts the fetch, so
            // gettingTrackInfo must be set before showDialog(3). With no item, the removal and a
            // toast are posted so they run after showDialog has finished with this dialog.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Audio543602TrackInfoUnavailableRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else {
                // For live streams the info fetch is skipped when this uri is the one whose last
                // fetch failed. The dialog then shows only the item's own title and description. A
                // failure records the uri in lastBad7Html, which onSaveInstanceState keeps across
                // recreation.
                if (audioItem.type.isLiveStream()) {
                    // isNewBadHtml is also false for a null uri, so such a stream shows the dialog
                    // built from empty metadata as well.
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543602TrackDownloadListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    MetadataCallback callback = new TrackInfoLoadedCallback(this, audioItem);
                    // Packaged assets are opened by file descriptor, and other items are fetched
                    // by uri; both tasks report to the same callback.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Worked case: folder sounds and uri a.mp3 open sounds/a.mp3. A null
                            // or empty folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio543602TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
        }
    }

    /**
     * Asks the cache service for the path of the given file name and checks that the file exists.
     * A null or empty name, or no bound cache service, gives false.
     */
    private boolean isCachedFile(String key) {
        if (cacheService == null || key == null || key.length() == 0) {
            return false;
        }
        String path = cacheService.getItemPath(key);
        File file = new File(path);
        return file.exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html.
     */
    private boolean isNewBadHtml(String key) {
        return key != null && !key.equals(lastBad7Html);
    }

    void clearGettingTrackInfo() {
        gettingTrackInfo = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Turns fetched metadata into the text fields that dialog 2 shows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        // The comparison is by reference. Only the very instance returned by TrackMetadata2.empty()
        // counts as no metadata; an equal but separate object takes this branch.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");

            String trackTitle = metadata.getSongTitle();
            // Worked case: item title A and song title B give A, two line separators, then B; an
            // empty song title leaves just A.
            if (trackTitle.length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status value counts as online.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);

            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);

            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

            // Status, listeners, peak, max and bitrate each take one line, joined by the system
            // line separator.
            shoutcast = status + separator +
                    listeners + separator +
                    peakListeners + separator +
                    maxListeners + separator +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so their sections stay hidden in dialog 2;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a fetch. The task and item are cleared at once, and the switch between dialogs is
     * posted to the handler so it runs on the UI thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        clearTrackInfoTask();
        clearGettingTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters here. The progress dialog goes first. The fields are filled
                    // and the scroll reset before showDialog(2), whose onPrepareDialog reads them.
                    // showingTrackInfo is set before that call, so a save from then on keeps the
                    // dialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label records whether the uri differs from lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * New info always opens at the top; only a restore after recreation uses a saved offset.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds a managed dialog the first time it is shown, or again after removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The info view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears its state and removes the dialog, so its next
                // use builds a fresh one. With no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask();
                            clearGettingTrackInfo();
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

}
