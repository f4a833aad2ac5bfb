/*
 * Shows a fixed playlist of audio tracks in a RecyclerView and drives a bound playback service for
 * play, pause, seek, previous/next, shuffle and repeat. The playlist is built in place from
 * string-array resources, or, when those resources mark it expandable, it is loaded or expanded by
 * a separate playlist-manager service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so connections and receivers
 * exist only between those two callbacks. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both the activity's playlist and the service's playlist. Context-menu actions set
 * a track as a system sound through a write-settings then storage permission chain, and show track
 * details through a progress dialog whose prepare step starts a background metadata task.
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
import android.content.res.Resources;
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
 * Implements all three listener interfaces so that row clicks, context-menu building and the
 * control buttons all call back into this activity; refreshList passes the activity three times to
 * the adapter constructor for that reason.
 */
public class Audio543582 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Set in onCreate, before onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager        layoutManager;
    /**
     * The activity's working copy of the playlist. It can be replaced by the service's instance in
     * onServiceConnected, or by a freshly loaded or expanded one in PlaylistManagerReceiver, so
     * code should not cache references to it.
     */
    private Playlist           playlist;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only when the binding connects and cleared in onDestroy; most methods check it for null
     * because clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * On connection it takes the service out of the binder, refreshes the controls, reconciles the
     * service's playlist with this one, then consumes any pending auto-play request, so auto-play
     * waits until the service really exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            // The cast assumes the binder is the ServiceBinder type and that its serviceRef still
            // refers to an AudioService.
            audioService = (AudioService) (sb.serviceRef.get());
            serviceBound = true;

            // Runs before the playlist reconciliation below, so isPlaylistActive here compares
            // against whatever playlist the service already held.
            updatePlaybackUi();

            // Blink the current time label while this playlist is paused.
            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this playlist without
                // starting playback, so the controls have something to act on.
                if ((audioPlaylist == null)  ||  (audioPlaylist.size() == 0)) {
                    // If this playlist was never set on audio service, set it now
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is repointed at it. A different playlist on the service is left
                    // untouched.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // If duplicate, use the one on the audio player
                        playlist = audioPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if(adapter != null){
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent and wins over autoPlayPending,
                // which falls back to track 0; both are reset after use so a later reconnection
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playTrack checks this flag and binds again on its
            // next call.
            serviceBound = false;
        }
    };
    /**
     * True while the track-info dialog is open; it is saved with the instance state, and when
     * restored, onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the cache binding; the context-menu cache actions use it directly when present and
     * fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            cacheService = (AudioCacheService)(sb.serviceRef.get());
            cacheBound = true;

            // The shared cache is selected first and this activity's own cache file is merged
            // after, matching the reason given where onStart binds this connection.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543582_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * requestCode and pendingTrack carry the context-menu group id and the track position across
     * the permission dialogs and the system settings screen; -1 in either means nothing is
     * pending, and every exit path resets both together.
     */
    private int  requestCode           = -1;
    private int  pendingTrack          = -1;
    private PendingAction pendingAction;

    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabled = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the label "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    private int backgroundColor;
    /**
     * Initial colours, replaced by applyThemeColors at the end of onCreate; applyThemeColors
     * treats -1 as "resolve from the theme", so -1 cannot be passed to it as a literal colour.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart checks both so it does not bind a second time while a bind is
     * still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up again by each updatePlaybackUi call and cleared in onStop, so it is null while the
     * activity is stopped.
     */
    private SeekBar  seekBar;
    private boolean  blinkVisible  = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread where
     * the dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible, so the label
     * alternates; since blinkVisible starts false, the first tick hides it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;

    private boolean playlistExpandable;
    /**
     * The refresh menu item, kept only while the options menu includes it; startRefreshSpinner and
     * stopRefreshSpinner act on it and fall back to progressPending when it is null.
     */
    private MenuItem     refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean      progressPending;
    /**
     * Whether the refresh menu item is offered; true for expandable playlists.
     */
    private boolean      needRefresh;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing so state
     * saving and the no-track checks still see it.
     */
    private String       statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean      retaining;

    /**
     * Passed to LabelResolver to build the share text when no track text could be produced.
     */
    int lastIndex = -1;
    /**
     * Builds the share text for a track as "title (album, artist, year)" using only the non-empty
     * parts, appends the URI for remote tracks, and uses the URI alone when there is no title. The
     * result always comes from formatting R.string.listening_to, so it is never empty even for a
     * null track.
     */
    private String getNowPlayingText(AudioItem track) {
        String  title = "";
        if (track != null) {
            boolean hasSongTitle = ((track.title != null) && (track.title.length() > 0)) ? true : false;
            String customText;
            if (hasSongTitle) {
                title = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;

                // Example: title "Song", album empty, artist "A", year "1999" gives "Song (A,
                // 1999)"; with only an album "X" it gives "Song (X)". No brackets at all are added
                // when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Remote tracks get their URI after a single space, or as the whole text if the
                // title part were empty.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
            else {
                // With no song title the URI is used instead; a null or empty URI leaves the title
                // empty.
                customText = track.uri;
                if ((customText != null) && (customText.length() > 0)) {
                    title = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Inflates and wires the controls, restores the track-info and spinner state from a saved
     * bundle, then picks where the playlist comes from: a load or expand through the manager
     * service, or a direct build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543582_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {

            // NO_ID leaves the inflated root with the id from its own layout; applyColors looks up
            // R.id.music_controls as a LinearLayout to paint its background.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);

            View v = viewStub.inflate();

            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled here on first creation; updatePlayPauseButtons later keeps
        // exactly one of them visible.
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

        // Not null-checked, so the content layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in flight at save time, so the playlist is reloaded with
        // a max age of 0.
        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            // The keys read here must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text through setTrackTitle also puts it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; a recreated activity has a saved bundle and
        // skips it, so rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager service is not already loading or expanding, this decides the source
        // now; otherwise it only sets flags and waits for the manager's broadcast, which the
        // receiver registered in onStart handles.
        if (!Audio543582_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543582_track_types,
                    R.array.Audio543582_track_files);
            // Expandable playlists are never built here; they arrive later through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefresh = true;

                // Load existing playlist without expanding
                if (!refreshPlaylist  &&  !showingTrackInfo) {
                    // 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the maximum age of
                    // the saved playlist file; when a track-info fetch or dialog is being
                    // restored, 0 is sent instead.
                    loadPlaylist(1 * 24 * 60 * 60 * 1000);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel string
                // arrays with the stored shuffle and repeat modes, under the same key that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543582/playlist_95";
                expander = expander.addTracks(this,
                        R.array.Audio543582_track_files,
                        R.array.Audio543582_track_titles,
                        R.array.Audio543582_track_descriptions,
                        R.array.Audio543582_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543582_track_types,
                        R.array.Audio543582_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio543582_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets progressPending and
                // onCreateOptionsMenu starts the spinner.
                startRefreshSpinner();
            }
        }

        // Allow Activity to select volume to manage
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves primary and accent colours and tints the controls: play, pause, previous, next and
     * the time and title labels use primary; the shuffle and repeat indicators use accent. When
     * the toolbar theme attribute does not resolve, primary keeps its previous value and accent
     * equals primary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context customContext = ThemeUtils.getThemedContext(this, themeId);

                primaryColor = ThemeUtils.getTextColor(customContext);

                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // Accent defaults to the primary colour and is replaced below only when the toolbar theme
        // resolves.
        this.accentColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {

            Context customContext = ThemeUtils.getThemedContext(this, themeId);

            this.accentColor = ThemeUtils.getSecondaryColor(customContext, this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes are the context-menu group ids that requestStoragePermission passes on; on
     * a grant the stored pendingTrack is set as the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ID_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {

                    // permission was granted
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MENU_ID_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {

                    // permission was granted
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MENU_ID_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {

                    // permission was granted
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including unknown request codes, so a stale position is
        // never reused by a later request.
        this.requestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    protected void applyColors(int backgroundColor, int colorPrimary) {
        // A background of -1 leaves the current one unchanged; colorPrimary is passed straight on,
        // where -1 again means resolve it from the theme.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(colorPrimary);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio543582_activity_title);
    }

    /**
     * Empty and without a super call, so nothing the superclass does in this callback runs for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void loadAds() {
        // The banner is reloaded after the superclass has loaded its ads.
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED status triggers another
        // expansion, SAVED reloads the file with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so that refreshList can scroll back to the same row after recreation or a
        // playlist reload.
        saveListPosition();

        retaining = false;
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's private preferences; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully on screen, is stored as
            // row 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called between onStop and onDestroy during a configuration change, so the flag stays
        // true until the next onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled here; the service bindings and receivers were already
        // released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mirrors the keys read in onCreate; the track-info scroll offset is read from the open dialog
     * so onPrepareDialog can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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


        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Pins the share item as an action when sharing is enabled and removes it otherwise; keeps the
     * refresh item only when needRefresh is set, and starts a spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass helper with the same inflater, not to onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the stored shuffle
     * and repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int subItemId = -1;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                }
                else {
                    subItemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId = -1;

                switch (mode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set for handled items; both shuffle entries leave it false, so
        // super.onOptionsItemSelected still runs for them.
        boolean eatItem = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio543582_activity_title);
                // Two events are sent: one with this activity's label and one with a null label.
                Analytics.trackEvent("Audio", "Refresh", "Audio543582");

                Analytics.trackEvent("Audio", "Refresh", null);

                eatItem = true;
            }
            break;

            case R.id.goto_current_track: {
                // This menu action always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                eatItem = true;
            }
            break;

            case R.id.share: {
                String message = "";

                // A prepared service supplies the text, but its no_track text is excluded; a
                // remote current item adds its URI. Without a prepared service the activity's
                // current track is used, and if the message is still empty a label for lastIndex
                // is shared.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)  &&  (title.length() > 0)  &&  !(title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else {
                    if ((playlist != null)  &&  (playlist.getCurrentIndex() != -1)) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = getNowPlayingText(item1);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                eatItem = true;
            }
            break;

            case R.id.repeat_mode_all:
                // Repeat entries are consumed only when a playlist exists; otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eatItem = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eatItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist!= null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eatItem = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent as an intent carrying the service's own stop action, so the service
                // handles it through startService.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                eatItem = true;
                break;
        }

        return eatItem || super.onOptionsItemSelected(item);
    }

    /**
     * Publishes a playlist shell with the key, modes and owner class through setCurrentPlaylist,
     * then starts the manager's EXPAND action; no tracks are added here, and the track arrays
     * travel in the extras as resource ids. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543582_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio543582/playlist_95";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio543582_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543582_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543582_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543582_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543582_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543582_playlist.json");
        // Asks the manager to save after expanding.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending so onCreateOptionsMenu starts the spinner once the item is there.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a deferred spinner is not started
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls back to the saved
     * row, then consumes a pending auto-play: it plays when the service is stopped, or paused on a
     * different playlist; a playing service is left alone and the request is dropped either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter playlistAdapter = null;
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543582);

            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null){
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null)  &&  (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Tells whether the service already holds this playlist; a paused service on the
                // same playlist is not restarted.
                boolean duplicate = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else {
                    if (audioService.isPaused()) {
                        if (!duplicate) {
                            playTrack(autoPlayTrack);
                        }
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                if (autoPlayPending) {
                    boolean duplicate = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else {
                        if (audioService.isPaused()) {
                            if (!duplicate) {
                                playTrack(0);
                            }
                        }
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The stored preference wins. loadShuffleMode returns SEQUENTIAL when nothing is stored, so
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Same order as getShuffleMode: stored value, then playlist, then service, then OFF; with
     * prefs available the stored value or its OFF default is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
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
     * A named preferences file shared by the shuffle and repeat modes, separate from the
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setShuffleMode always writes mode.name().
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which
     * onContextItemSelected reads back. Track info is offered only when the row has a track, and
     * the ringtone entry only on devices with a phone type.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(MENU_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and takes the row position from the item id; anything unmatched
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        // An item id of -1 marks menu items not built by onCreateItemContextMenu.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case MENU_ID_TRACK_INFO:
                // Records the track and opens the progress dialog; onPrepareDialog then starts the
                // metadata fetch for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case MENU_ID_SET_RINGTONE:  // Ringtone
                if (ringtoneEnabled) {
                    // When system settings can already be written, the flow goes straight to the
                    // storage permission step; otherwise the user is sent to the write-settings
                    // screen first, and onActivityResult resumes with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ID_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_ID_SET_NOTIFICATION:  // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ID_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_SET_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_ID_SET_ALARM:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ID_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_SET_ALARM, position);
                    }
                }
                break;

            case MENU_ID_SHARE_TRACK:  // Share
                if (shareTrackEnabled) {
                    // The error message id defaults to the could-not-get-item text; a missing
                    // playlist switches it to the no-playlist text.
                    int errorMsgId = R.string.error_could_not_get_selected_item;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            String nowPlaying = getNowPlayingText(track);
                            // getNowPlayingText always returns a formatted string, so this
                            // fallback to the lastIndex label runs only if that format produces an
                            // empty string.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, LabelResolver.getLabel(this, lastIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;

                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMsgId = R.string.error_no_playlist;

                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be downloaded; the
                    // rest are ignored.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh id per PendingIntent keeps it from matching an earlier one with
                        // the same intent, which would reuse that earlier PendingIntent.
                        int pendingIntentId = IdGenerator.next();

                        Playlist actionPlaylist = playlist;
                        boolean autoPlay = true;

                        String trackTitle = track.title;

                        // The PLAY intent for the service carries the row, the player type, the
                        // playlist id, the manager's preference prefix, the title when present,
                        // and a PendingIntent that reloads the saved playlist file.
                        intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (null != actionPlaylist) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", actionPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543582_PlaylistManager.getPrefsKeyPrefix());
                        if (null != trackTitle  &&  !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio543582_PlaylistManager.createLoadIntent(this, "Audio543582_playlist.json");
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Passed to the cache service as the action to run for auto-play, either
                        // directly through the bound service or in the AUTOPLAY_INTENT extra.
                        PendingIntent operation = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (operation != null) {

                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, operation);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", operation);

                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio543582_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543582");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_ID_QUEUE_TO_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Queueing goes to the bound cache service when available, otherwise
                        // through a DOWNLOAD intent with auto-play off.
                        if ((track.isDownloadable()) && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                cacheService.enqueueDownload(track.uri);
                            }
                        }
                    }
                }
                break;

            case MENU_ID_REMOVE_FROM_CACHE:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        String url = track.uri;
                        cacheService.cancelDownload(url);
                    }
                }
                break;

            case MENU_ID_PLAY:  // Play
            case MENU_ID_PLAY_NOW:
                playTrack(position);

                getEventName();
                getString(R.string.Audio543582_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543582");

                break;

            case MENU_ID_PAUSE_TRACK:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current index; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {

                    boolean serviceOnThisPlaylist =  playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = serviceOnThisPlaylist ? playlist.isCurrentIndex(position) : false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_ID_STOP_TRACK:
                if ((audioService != null) && (playlist != null)) {

                    boolean serviceOnThisPlaylist =  playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = serviceOnThisPlaylist ? playlist.isCurrentIndex(position) : false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_ID_SEEK_TO_BEGINNING:
                if ((audioService != null) && (playlist != null)) {

                    boolean serviceOnThisPlaylist =  playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = serviceOnThisPlaylist ? playlist.isCurrentIndex(position) : false;
                    // On the current track this seeks to 0; with a bound cache service the item's
                    // stored size is reset to 0 for any row and the list is redrawn.
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case MENU_ID_DELETE_CACHE_COPY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group id reports the item as consumed.
        return true;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist considers equal
     * to this one; most controls use it to decide whether the service or the local playlist should
     * react.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {

            Playlist audioPlaylist = audioService.getPlaylist();

            result = playlist.isSamePlaylist(audioPlaylist);
        }

        return result;
    }

    /**
     * Moves the local cursor first, then, if the adapter has an item at that row and a service
     * exists, hands the playlist to the service and sends PLAY with the row index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if ((null != audioItem) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes the check in updatePlaybackUi refresh the title
            // from the service.
            trackTitleView = null;

            // Not bound yet: bind with the same PLAY intent and return; onServiceConnected
            // refreshes the controls when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Re-finds the seek bar and, when the service is on this playlist, enables it, sets its range
     * from the duration, refreshes title and times, schedules position polling while playing and
     * installs the seek listener; otherwise it disables and resets every control and redraws the
     * list.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(null != seekBar){

            if((null != audioService) && isPlaylistActive()){
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {   // If current player is active
                    // Configure SeekBar
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when no view is cached or it shows nothing or
                    // no_track, so an error text set from an ERROR broadcast stays visible.
                    if ((trackTitleView == null)  ||  (statusText == null)  ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    duration = audioService.getDuration();
                    timeText = "0:00";
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the polling loop in progressRunnable, which reposts itself while
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from polling and broadcasts
                        // arrive with fromUser false, so they do not send seeks back to the
                        // service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else{
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as unmounted.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and for
     * ringtones a phone-capable device; then starts SetRingtoneService with the item, the sound
     * type and the playlist folder. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int position, int soundType) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(position) ) {
                item = playlist.getItem( position );
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    String activityTitle = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, activityTitle, Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasPhoneService()  &&  (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the write-settings permission is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending action first because the permission result arrives later in
     * onRequestPermissionsResult. Without the permission it shows a rationale dialog or requests
     * directly, then returns; with it, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int menuItemId, int position) {
        requestCode = menuItemId;
        pendingTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543582.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        pendingTrack = -1;
                                        break;

                                    default:
                                        requestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItemId);
            }
            return;
        }

        switch (menuItemId) {
            case MENU_ID_SET_RINGTONE:   // Set as ringtone
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_ID_SET_NOTIFICATION:   // Set as notification
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_ID_SET_ALARM:   // Set as alarm
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        requestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int menuItemId, int position) {
        requestCode = menuItemId;
        pendingTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                pendingTrack = -1;
                                break;

                            default:
                                requestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Handles only request 50: if settings are now writable and an action is still pending,
     * continues to the storage permission step; if not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingTrack != -1) {
                    requestStoragePermission(this.requestCode, pendingTrack);
                }
            }
            else {
                requestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; when the TelephonyManager is
     * unavailable the device is treated as call-capable.
     */
    private boolean hasPhoneService() {
        boolean isCallCapable = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            isCallCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
        }
        else {
            isCallCapable = true;
        }

        return isCallCapable;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio543582_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both bind flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Needs the time label to exist; it is made visible again so that stopping never leaves it
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist rather than the intent, and
     * the SAVE action names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.SAVE", null, this, Audio543582_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543582_playlist.json");

        Audio543582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three receivers,
     * and refreshes the controls, which show a disabled state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            // One receiver covers all five manager results; onStop unregisters it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onItemClick(int position) {
        // Negative rows such as NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getEventName();
        String title = getString(R.string.Audio543582_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio543582");
    }

    /**
     * Track-info dialog content, saved with the instance state so the dialog shows the same text
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    TrackInfoTask infoTask;
    /**
     * The track whose details are being fetched; non-null means a fetch is in progress, and
     * onCreate reloads the playlist when it is restored.
     */
    AudioItem pendingItem;

    /**
     * True only when html is non-null and differs from lastBadHtml; a null value counts as not
     * new.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = (html != null) && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Builds an indeterminate progress dialog whose cancel aborts the fetch, and a track-info
     * dialog whose inflated view is kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running; removeDialog makes the next
                        // showDialog build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so the dialog is not restored
                                // on recreation.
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
                break; }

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
            case TRACK_INFO_DIALOG:
                // Each section hides its heading, divider line and text when its value is null or
                // empty, and shows and fills them otherwise; a missing title shows the no-title
                // text instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)  &&  (trackInfoAlbum.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)  &&  (trackInfoYear.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0)) {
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
                                // Posted so the saved scroll offset is applied after this prepare
                                // step and the layout that follows it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Live streams fetch stream info unless their URI equals lastBadHtml, in which
                // case empty metadata is shown at once; asset tracks read through an asset file
                // descriptor; everything else uses StreamInfoTask.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            StreamInfoTask2 asyncTask2 = new StreamInfoTask2(new Audio543582TrackInfoDownloadListener(this, audioItem));
                            infoTask = asyncTask2;
                            asyncTask2.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;

                        MetadataCallback listener = new Audio543582TrackInfoMetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask asset = new AssetInfoTask(listener);
                            infoTask = asset;
                            try {
                                String filePath = audioItem.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                // A playlist folder is prefixed to the asset path: folder "music"
                                // and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                                // leaves the URI as is.
                                if (folderName != null  &&  !"".equals(folderName)) {
                                    filePath = folderName + "/" + filePath;
                                }
                                asset.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                // Posted rather than run inline, so the fallback that removes the
                                // progress dialog runs after this prepare step has returned.
                                if (handler != null) {
                                    handler.post(new Audio543582TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask asyncTask = new StreamInfoTask(listener);
                            infoTask = asyncTask;
                            String mp3Uri = audioItem.uri;
                            asyncTask.execute(new String[]{mp3Uri});
                        }
                    }
                }
                else {
                    // Posted for the same reason: the progress dialog is removed, and a toast shown,
                    // only after its prepare step has returned.
                    if (handler != null) {
                        handler.post(new Audio543582TrackInfoUnavailableRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Clears the task state at once, then posts the UI work: removes the progress dialog, builds
     * the title and the stream statistics from the metadata, clears artist, album and year, takes
     * the description from the item, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Compared by reference, so only the object returned by TrackMetadata2.empty()
                    // counts as no metadata.
                    if ((metadata != null) && !(metadata == TrackMetadata2.empty())) {

                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;

                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title is added after a blank line below the track
                            // title.
                            trackInfoTitle += eol + eol + metadata.getSongTitle();
                        }

                        // Any non-zero status shows the online text; the listener counts and
                        // bitrate are formatted on separate lines.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =  item.description;

                    trackInfoScrollY= 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The event label depends on whether the URI differs from lastBadHtml at the
                    // time the dialog is shown.
                    String result = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", result);
                }
            });
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the title view is missing, so saved state and the no_track comparisons
        // still see the latest text.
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

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the mode
     * name under REPEAT_MODE, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();

            }
        }

        if ((toast != null)  &&  (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Repeat-all and repeat-one are tinted with the primary colour and off with the accent colour;
     * one-track uses the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist, then shuffles the service's playlist only when its order
     * differs from the local one; when both are the same instance, the first shuffle already makes
     * their orders equal, so it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = playlist != null ? !(audioPlaylist.hasSameOrder(playlist)) : true;
                if (needShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();

            }
        }

        if ((toast != null)  &&  (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only changes the tint to primary; off restores the
     * shuffle drawable with the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only while playing on this playlist; in every other case the play
     * button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlayButton = false;
        if (isPlaying) {
            boolean isCurrent = isPlaylistActive();
            if (isCurrent) {
                hidePlayButton = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Makes the service use the freshly loaded playlist, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist that is not identical to the current one, the
        // new playlist is used only if isSamePlaylist matches; the current track is then found
        // again in it, first by item and then by URI.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = audioPlaylist.getCurrentIndex();
                    // Example: if the service's index is 3 but the item at 3 is not the item it is
                    // playing, the playing item is looked up in the new playlist; a track that is
                    // not found leaves the new playlist's index unchanged.
                    if ((currentTrack == -1)  ||  !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play resends the local current index, or 0 without a playlist; previous and next go through
     * the service when it holds this playlist, and otherwise only move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String event = getEventName();
                    String title = getString(R.string.Audio543582_activity_title);

                    Analytics.trackEvent("Audio", "Play", "Audio543582");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio543582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio543582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break; }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
                break; }

            default:
                break;
        }
    }

    /**
     * Dialog ids and context-menu group ids are separate number spaces; MENU_ID_SET_RINGTONE,
     * MENU_ID_SET_NOTIFICATION and MENU_ID_SET_ALARM also serve as permission request codes.
     */
    static final int PROGRESS_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    private static final int MENU_ID_SET_RINGTONE = 1;
    private static final int MENU_ID_SET_NOTIFICATION = 2;
    private static final int MENU_ID_SET_ALARM = 3;
    private static final int MENU_ID_SHARE_TRACK = 4;
    private static final int MENU_ID_TRACK_INFO = 6;

    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_QUEUE_TO_CACHE = 12;
    private static final int MENU_ID_REMOVE_FROM_CACHE = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY_NOW = 15;
    private static final int MENU_ID_PAUSE_TRACK = 16;
    private static final int MENU_ID_STOP_TRACK = 17;
    private static final int MENU_ID_SEEK_TO_BEGINNING = 18;
    private static final int MENU_ID_DELETE_CACHE_COPY = 19;

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing; activity must be set before execute, since doInBackground reads the
     * playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543582 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null)  &&  (activity.cacheService != null)) {
                // With local storage disabled, every cached entry counts as missing and its flag
                // is cleared.
                boolean storeLocally = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean serviceOnThisPlaylist =  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is taken from
                    // AudioItem.empty() instead of the service.
                    AudioItem currentItem = serviceOnThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A cached entry whose file has gone loses its flag; a DOWNLOADED
                                // entry gets the flag when its file exists and is reset to NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    boolean exists = storeLocally
                                            && (activity.cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean exists = storeLocally && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, entries still in QUEUED state are queued
                                // again if downloadable and not live.
                                if (autoCache  &&  (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING)
                                        ||  (state == CacheItem.CacheState.STREAMING)  ) {

                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one on this playlist is reset to STOPPED.
                                    if (!serviceOnThisPlaylist  ||  !currentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }


                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service state.
                            if (serviceOnThisPlaylist  &&  currentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);

                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean exists = storeLocally
                                            && (activity.cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storeLocally && (activity.cacheService != null)  &&  (cacheItem.fileName != null)  &&  (cacheItem.fileName.length() > 0)  &&  (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed an entry and was not cancelled.
            if (!isCancelled()) {

                final Boolean updated = (Boolean) result;
                if (updated != null) {

                    if (updated  &&  (activity.recyclerView != null)) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Row to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    volatile String lastBadHtml;

    /**
     * Ignores every broadcast unless the service holds this playlist, then maps state, position,
     * title and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentSource = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(intentSource)) {

                String stateAction = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAction);

                switch (state) {
                    case Preparing:
                        // Preparing shows the service's title, shows the pause button and resets
                        // the time to 0:00 before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(intentSource)) {
                if (seekBar != null) {
                    // Positions missing from the extra count as 0.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentSource)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped any non-empty text is
                // blanked unless the title already shows no_track.
                if ((nowPlayingText == null)  ||  (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(intentSource)) {
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(intentSource)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                // Error text replaces the title and stays until updatePlaybackUi or another
                // broadcast changes it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one, a missing
     * file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, against the old one; a service with
                // no playlist also counts as active.
                boolean wasActive = (audioService != null)  &&  ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543582_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes are applied to the loaded playlist because the file's own
                    // modes may be out of date.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (wasActive) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same comparison as for a load, again made before the local playlist is replaced.
                boolean wasActive = (audioService != null)  &&  ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio543582_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (wasActive) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.broadcast.ERROR".equals(action)) {

                // This local variable hides the statusText field within this branch.
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusText != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Starts the manager's LOAD action for the playlist file; files older than maxAgeMilliSecs are
     * the manager's concern, and its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543582.PlaylistManager.action.LOAD", null, this, Audio543582_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543582_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }
}
